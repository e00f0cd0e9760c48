package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

/**
 * The tokens the survey service gave respondents of an event's surveys, kept in the app
 * database's survey_respondent_access_tokens table (event_oid, access_token, anonymous). A
 * signed-in user answers as themselves; otherwise the respondent is anonymous.
 */
public final class SurveyRespondentAccessToken
{
    private static final String TABLE = "survey_respondent_access_tokens";

    private SurveyRespondentAccessToken()
    {
    }

    /**
     * Forgets every respondent token of the event.
     */
    public static void clearRespondentForEvent(String eventOid)
    {
        StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContext.DBContextType.APP, TABLE, "event_oid = ?", new String[]{eventOid});
    }

    /**
     * Forgets the event's token of the signed-in user, so the next survey is answered as an
     * anonymous respondent.
     */
    public static void resetRespondentAsAnonymousUserForEvent(String eventOid)
    {
        StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContext.DBContextType.APP, TABLE,
                "event_oid = ? AND IFNULL(anonymous, 0) = 0", new String[]{eventOid});
    }
}
