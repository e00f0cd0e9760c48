package com.pelnenix.bearing.client.model;

/**
 * Marks a class whose objects ObjectJSONSerializer fills from objective-resource JSON, one column-named
 * key at a time.
 */
public interface IJSONSerializable
{
}
