package com.pelnenix.bearing.net.httpclient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * HTTP header names and their values; names are matched without regard to case.
 */
public class HttpHeaders
{
    private final TreeMap<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** Adds a value after any the name already has. */
    public void add(String name, String value)
    {
        List<String> values = headers.get(name);
        if (values == null)
        {
            values = new ArrayList<>();
            headers.put(name, values);
        }
        values.add(value);
    }

    /** Replaces all values of the name with this one. */
    public void set(String name, String value)
    {
        List<String> values = new ArrayList<>();
        values.add(value);
        headers.put(name, values);
    }

    /** Sets each entry of the map; a null map changes nothing. */
    public void setAll(Map<String, String> values)
    {
        if (values != null)
        {
            for (Map.Entry<String, String> entry : values.entrySet())
            {
                set(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The first value of the name, or null when it has none. */
    public String getFirst(String name)
    {
        List<String> values = headers.get(name);
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    public Set<String> keySet()
    {
        return headers.keySet();
    }
}
