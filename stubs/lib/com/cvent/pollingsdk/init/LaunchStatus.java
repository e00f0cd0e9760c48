package com.cvent.pollingsdk.init;

/**
 * Stands in for the polling SDK's LaunchStatus: the callback told how a survey launch went.
 */
public interface LaunchStatus
{
    enum LaunchStateEnum
    {
        /** The survey is ready: the caller starts PollingSDKActivity. */
        SUCCESS,
        /** The survey cannot be shown. */
        NOT_READY
    }

    void call(LaunchStateEnum state);
}
