/*
 * Writes messages to the Android log at error, warning or info level. Overloads without a tag use
 * the shared tag Bearing. Overloads taking a method name prefix the message as "method: message",
 * and the Class overload tags with the class's simple name.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * The app's logger: every overload writes to android.util.Log.
 */
public final class CCLogger
{
    private static final String TAG = "Bearing";

    private CCLogger()
    {
    }

    public static void error(String msg)
    {
        Log.e(TAG, msg);
    }

    public static void error(String tag, String msg)
    {
        Log.e(tag, msg);
    }

    public static void error(String tag, String method, String msg)
    {
        Log.e(tag, method + ": " + msg);
    }

    public static void error(String tag, String method, String msg, Throwable t)
    {
        // The Throwable is passed on so its stack trace is logged with the message.
        Log.e(tag, method + ": " + msg, t);
    }

    public static void error(Class<?> cls, String method, String msg)
    {
        Log.e(cls.getSimpleName(), method + ": " + msg);
    }

    public static void warn(String msg)
    {
        Log.w(TAG, msg);
    }

    public static void warn(String tag, String method, String msg)
    {
        Log.w(tag, method + ": " + msg);
    }

    public static void info(String tag, String msg)
    {
        Log.i(tag, msg);
    }

    public static void info(String tag, String method, String msg)
    {
        Log.i(tag, method + ": " + msg);
    }
}
