package com.pelnenix.bearing.client.eventguide.detail.liveqa;

import org.json.JSONObject;

/**
 * A session's live Q&A as the live Q&A service reports it: whether the session has one, whether it
 * takes questions now, whether the user moderates it, and where questions are posted.
 */
public class SessionLiveQAState
{
    private final boolean enabled;
    private final boolean active;
    private final boolean moderator;
    private final String postQuestionUrl;

    public SessionLiveQAState(JSONObject json)
    {
        enabled = json.optBoolean("enabled");
        active = json.optBoolean("open");
        moderator = json.optBoolean("moderator");
        postQuestionUrl = json.optString("post_question_url", null);
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isModerator()
    {
        return moderator;
    }

    public String getPostQuestionUrl()
    {
        return postQuestionUrl;
    }
}
