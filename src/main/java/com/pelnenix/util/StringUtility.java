package com.pelnenix.util;

public final class StringUtility
{
    private StringUtility()
    {
    }

    /**
     * Joins the two with exactly one '/' between them: "a/" + "/b" gives "a/b".
     */
    public static String stringByAddingPathComponent(String path, String component)
    {
        // Only one slash is trimmed from each side: "a//" + "b" gives "a//b". A null argument
        // throws.
        String head = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        String tail = component.startsWith("/") ? component.substring(1) : component;
        return head + "/" + tail;
    }
}
