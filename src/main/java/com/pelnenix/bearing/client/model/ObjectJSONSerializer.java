package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.JSONStringUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Turns objective-resource JSON into model objects: an array into a list, and an object whose one
 * key names a model class ({"notification": {...}}) into an object of that class, whose columns are
 * the inner keys.
 */
public final class ObjectJSONSerializer
{
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private ObjectJSONSerializer()
    {
    }

    /**
     * A JSONArray gives a List of its elements deserialized; a JSONObject with one key that names a
     * model class gives that model object; anything else is given back as it is.
     */
    public static Object deserializeJSONObject(Object json) throws JSONException, IllegalAccessException, InstantiationException
    {
        if (json instanceof JSONArray)
        {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++)
            {
                list.add(deserializeJSONObject(array.get(i)));
            }
            return list;
        }
        if (json instanceof JSONObject && ((JSONObject) json).length() == 1)
        {
            JSONObject object = (JSONObject) json;
            String key = object.keys().next();
            Object inner = object.get(key);
            if (inner instanceof JSONObject)
            {
                String camel = JSONStringUtility.camelizeString(key);
                Class<? extends SyncObject> clazz = ClassUtility.classWithRelativeString(
                        Character.toUpperCase(camel.charAt(0)) + camel.substring(1));
                if (clazz != null && SyncObject.class.isAssignableFrom(clazz))
                {
                    return objectFromJSON(clazz, (JSONObject) inner);
                }
            }
        }
        return json;
    }

    /**
     * Each key is a column: a setter for it gets the value converted to its type, otherwise the value
     * is stored as it is (nested objects and arrays as JSON text). "id" is the server's row number
     * and not a column here.
     */
    private static <T extends SyncObject> T objectFromJSON(Class<T> clazz, JSONObject json)
            throws JSONException, IllegalAccessException, InstantiationException
    {
        T object = clazz.newInstance();
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            if ("id".equals(key))
            {
                continue;
            }
            Object value = json.get(key);
            Method setter = ClassUtility.setterForColumnOnObject(key, object);
            Object argument = setter == null ? null : convert(value, setter.getParameterTypes()[0]);
            if (argument != null)
            {
                try
                {
                    setter.invoke(object, argument);
                }
                catch (InvocationTargetException e)
                {
                    throw new JSONException("cannot set " + key + " of " + clazz.getSimpleName() + ": " + e.getCause());
                }
            }
            else
            {
                object.setValue(key, value == JSONObject.NULL ? null
                        : (value instanceof JSONObject || value instanceof JSONArray) ? value.toString() : value);
            }
        }
        return object;
    }

    /**
     * The value as the given type, or null when it can't be had that way.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Class<?> type)
    {
        if (value == JSONObject.NULL)
        {
            return null;
        }
        String text = value.toString();
        try
        {
            if (type == String.class)
            {
                return text;
            }
            if (type == int.class || type == Integer.class)
            {
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
            }
            if (type == long.class || type == Long.class)
            {
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            }
            if (type == double.class || type == Double.class)
            {
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
            }
            if (type == float.class || type == Float.class)
            {
                return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(text);
            }
            if (type == boolean.class || type == Boolean.class)
            {
                return value instanceof Boolean ? value : Boolean.valueOf(DatabaseQueryHelper.convertStringToBoolean(text));
            }
            if (type == Date.class)
            {
                return SyncDateHelper.getDate(text, UTC);
            }
            if (type.isEnum())
            {
                return Enum.valueOf((Class<? extends Enum>) type, text);
            }
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
        return type.isInstance(value) ? value : null;
    }
}
