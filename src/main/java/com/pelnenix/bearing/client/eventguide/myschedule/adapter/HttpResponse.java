package com.pelnenix.bearing.client.eventguide.myschedule.adapter;

/**
 * What the server answered to a request: the HTTP status and the answer's text (for an invitation
 * answer: the invitee's state as the server keeps it, e.g. "accepted").
 */
public class HttpResponse
{
    private final int statusCode;
    private final String text;

    public HttpResponse(int statusCode, String text)
    {
        this.statusCode = statusCode;
        this.text = text;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    @Override
    public String toString()
    {
        return text;
    }
}
