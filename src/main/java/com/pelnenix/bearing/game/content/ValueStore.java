package com.pelnenix.bearing.game.content;

import android.content.ContentValues;

/**
 * Wraps ContentValues to provide convenience methods that handle Strings in place of integers and booleans
 */
public class ValueStore {
    private ContentValues values = null;

    public void setValues(ContentValues values) {
        this.values = values;
    }

    /**
     * Defaults apply only when no ContentValues is set; once values are set, a missing key yields
     * null.
     */
    public String getAsString(String key, String... defaultValue) {
        if(values == null) {
            return defaultValue.length > 0 ? defaultValue[0] : null;
        }
        return values.getAsString(key);
    }

    public Integer getAsInteger(String key, Integer... defaultValue) {
        if(values == null) {
            return defaultValue.length > 0 ? defaultValue[0] : 0;
        }

        return values.getAsInteger(key);
    }

    public Boolean getAsBoolean(String key, Boolean... defaultValue) {
        if(values == null) {
            return defaultValue.length > 0 ? defaultValue[0] : false;
        }

        // This is a hack to get around an issue with the ContentValue wrapper
        // when coming from JSON value.  JSON booleans get wrapped into properly
        // into ContentValue.AsBoolean(),
        // whereas non boolean attributes get wrapped as strings.
        String valueString = values.getAsString(key);
        // getAsString also turns a stored Integer 1 or 0 into "1" or "0", so numeric flags end up
        // here; anything else, such as "true", is left to getAsBoolean.
        if("1".equals(valueString)){
            return true;
        }else if ("0".equals(valueString)){
            return false;
        }else{
            return values.getAsBoolean(key);
        }
    }
}
