package com.pelnenix.net;

/**
 * Receives the progress of a long-running process such as copying a database or unpacking an event.
 */
public interface ILongRunningProcessDelegate
{
    void processDidBeginTask(Object runningObject, String newStateMessage);

    void processDidUpdateToPercentComplete(Object runningObject, int percentComplete);

    void processDidComplete(Object runningObject, String completionMessage);

    void processDidError(Object runningObject, String errorMessage, Exception exception);
}
