package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * An image that can be shown once it is loaded: a drawable resource, or a local file that may first
 * have to be downloaded from its URL. Loadables are equal when they name the same image.
 */
public interface ILoadable
{
    /**
     * @return absolute path of the local file, or null when the image is not a file
     */
    String getAssetPath();

    /**
     * @return the URL the file is downloaded from, or null
     */
    String getAssetUrl();

    /**
     * @return true when the image can be shown without a download
     */
    boolean exists();

    /**
     * @return the key of the image in memory caches
     */
    String getCacheKey();

    /**
     * Told when a download of the image has ended.
     */
    void didFinishLoad(boolean success);

    boolean isTintable();

    int getThemedTintColor();

    void setThemedTintColor(int color);
}
