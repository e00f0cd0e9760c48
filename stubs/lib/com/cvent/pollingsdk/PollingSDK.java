package com.cvent.pollingsdk;

import com.cvent.pollingsdk.init.LaunchStatus;

import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the polling SDK's entry point. The SDK's survey engine and service are not
 * available here, so no survey can be prepared: every launch answers NOT_READY, and the callers
 * show their "not available" message.
 */
public final class PollingSDK
{
    private PollingSDK()
    {
    }

    /**
     * Sets the respondent the surveys are answered as (SurveyPollingInitializer). Without the
     * survey engine there is nothing to set up.
     */
    public static void initialize(String respondentAccessToken)
    {
    }

    public static void launch(Long surveyId, UUID surveyContext, Map<String, Object> metadata, LaunchStatus callback)
    {
        callback.call(LaunchStatus.LaunchStateEnum.NOT_READY);
    }
}
