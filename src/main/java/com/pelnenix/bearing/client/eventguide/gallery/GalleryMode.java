package com.pelnenix.bearing.client.eventguide.gallery;

/**
 * How the photo gallery opens: all photos as a grid.
 */
public enum GalleryMode
{
    GRID
}
