package com.cvent.pollingsdk;

import com.cvent.pollingsdk.init.LaunchStatus;

import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the polling SDK's entry point. There is no survey engine here: a launch answers
 * SUCCESS once initialize was given a respondent token and a survey id is given (NOT_READY
 * otherwise), and keeps that survey for PollingSDKActivity, which the caller starts next.
 */
public final class PollingSDK
{
    private static volatile String respondentAccessToken;
    private static volatile Long launchedSurveyId;

    private PollingSDK()
    {
    }

    /**
     * Sets the respondent the surveys are answered as (SurveyPollingInitializer).
     */
    public static void initialize(String respondentAccessToken)
    {
        PollingSDK.respondentAccessToken = respondentAccessToken;
    }

    public static void launch(Long surveyId, UUID surveyContext, Map<String, Object> metadata, LaunchStatus callback)
    {
        if (respondentAccessToken != null && surveyId != null)
        {
            launchedSurveyId = surveyId;
            callback.call(LaunchStatus.LaunchStateEnum.SUCCESS);
        }
        else
        {
            callback.call(LaunchStatus.LaunchStateEnum.NOT_READY);
        }
    }

    /**
     * The survey of the last successful launch.
     */
    public static Long getLaunchedSurveyId()
    {
        return launchedSurveyId;
    }
}
