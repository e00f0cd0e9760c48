package com.pelnenix.bearing.client.startup;

import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;

/**
 * Hears the unpacking of one bundled event and publishes it as splash progress: the event's share
 * of the progress (increment) scaled by its percent done, on top of the progress reached before it.
 */
public class BundledEventUnpackDelegate implements ILongRunningProcessDelegate
{
    private static final String TAG = BundledEventUnpackDelegate.class.getSimpleName();

    private final StartupService.PublishUnpackedProgressDelegate publisher;
    private final int increment;
    private int totalProgress;

    public BundledEventUnpackDelegate(StartupService.PublishUnpackedProgressDelegate publisher, int increment, int totalProgress)
    {
        this.publisher = publisher;
        this.increment = increment;
        this.totalProgress = totalProgress;
    }

    /**
     * The progress reached before the next event starts.
     */
    public void setTotalProgress(int totalProgress)
    {
        this.totalProgress = totalProgress;
    }

    @Override
    public void processDidBeginTask(Object runningObject, String newStateMessage)
    {
        publisher.publishUnpackProgress(totalProgress);
    }

    @Override
    public void processDidUpdateToPercentComplete(Object runningObject, int percentComplete)
    {
        publisher.publishUnpackProgress(totalProgress + increment * percentComplete / 100);
    }

    @Override
    public void processDidComplete(Object runningObject, String completionMessage)
    {
        publisher.publishUnpackProgress(totalProgress + increment);
    }

    @Override
    public void processDidError(Object runningObject, String errorMessage, Exception exception)
    {
        CCLogger.error(TAG, "processDidError", "bundled event not unpacked: " + errorMessage, exception);
    }
}
