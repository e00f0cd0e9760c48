package com.pelnenix.net.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A response body and, for JSON content, its parsed object or array.
 */
public class Result
{
    private final String content;
    private final Object json;

    private Result(String content, Object json)
    {
        this.content = content;
        this.json = json;
    }

    /**
     * JSON content types are parsed; a JSON body that does not parse throws ResultException. An
     * empty JSON body gives a Result without object or array.
     */
    public static Result fromContent(String content, String contentType) throws ResultException
    {
        Object json = null;
        if (contentType != null && contentType.contains("json") && content != null && !content.trim().isEmpty())
        {
            try
            {
                json = new JSONTokener(content).nextValue();
            }
            catch (JSONException e)
            {
                throw new ResultException("Invalid JSON response", e);
            }
        }
        return new Result(content, json);
    }

    public String getContent()
    {
        return content;
    }

    /** The body as a JSON object, or null when it is not one. */
    public JSONObject getJSONObject()
    {
        return (json instanceof JSONObject) ? (JSONObject) json : null;
    }

    /** The body as a JSON array, or null when it is not one. */
    public JSONArray getJSONArray()
    {
        return (json instanceof JSONArray) ? (JSONArray) json : null;
    }
}
