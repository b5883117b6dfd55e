/*
 * Callbacks through which a long-running process reports progress, an error or its result.
 */
package com.pelnenix.net;

public interface ILongRunningProcessDelegate
{
    void processDidUpdateToPercentComplete(int percentComplete);

    void processDidError(String message, Exception exception);

    void processDidComplete(Object result);
}
