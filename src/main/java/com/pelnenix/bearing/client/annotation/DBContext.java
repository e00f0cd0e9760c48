package com.pelnenix.bearing.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the database a model class lives in. A model class without it lives in the active event's
 * database.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBContext
{
    DBContextType value();

    /**
     * The app database, or the database of the active event.
     */
    enum DBContextType
    {
        APP,
        EVENT
    }
}
