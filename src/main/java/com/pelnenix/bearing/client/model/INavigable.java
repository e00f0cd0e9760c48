package com.pelnenix.bearing.client.model;

/**
 * Something a tap can navigate to: it names the nx:// (or web) URL to open.
 */
public interface INavigable
{
    String getUrl();
}
