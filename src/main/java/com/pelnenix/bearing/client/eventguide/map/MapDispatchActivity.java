package com.pelnenix.bearing.client.eventguide.map;

/**
 * The event map screen the guide opens for nx://map and nx://mapToMappable (UrlMap names it):
 * the map of the "oid" argument, else the event's first map, with its locations as markers.
 */
public class MapDispatchActivity extends BaseExtendedMapFragment
{
}
