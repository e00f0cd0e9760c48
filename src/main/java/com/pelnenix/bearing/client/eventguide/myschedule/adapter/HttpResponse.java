package com.pelnenix.bearing.client.eventguide.myschedule.adapter;

/**
 * What the server answered to a request, as text (for an invitation answer: the invitee's state as
 * the server keeps it, e.g. "accepted"; for a failure: what went wrong).
 */
public class HttpResponse
{
    private final String text;

    public HttpResponse(String text)
    {
        this.text = text;
    }

    @Override
    public String toString()
    {
        return text;
    }
}
