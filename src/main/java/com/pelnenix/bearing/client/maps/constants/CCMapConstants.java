package com.pelnenix.bearing.client.maps.constants;

/**
 * Argument keys of the map screens (nx://map?oid=..&locationOids=..&search=..).
 */
public interface CCMapConstants
{
    /** The map to show (a maps row oid). */
    String ARG_MAP_OID = "oid";
    /** Comma-separated oids of the locations to show (default: all of the map's). */
    String ARG_LOCATION_OIDS = "locationOids";
    /** Text to search the map's locations for. */
    String ARG_SEARCH = "search";
}
