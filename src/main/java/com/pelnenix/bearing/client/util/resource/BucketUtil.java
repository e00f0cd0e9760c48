package com.pelnenix.bearing.client.util.resource;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Image URLs may hold the size bucket flag "{bucket}". It is replaced by the device's density
 * bucket (ldpi ... xxxhdpi) for full images, or by "thumb" for thumbnails.
 */
public final class BucketUtil
{
    private static final String BUCKET_FLAG = "{bucket}";
    private static final String THUMB_BUCKET = "thumb";

    private BucketUtil()
    {
    }

    public static String parseBucketFlag(String url)
    {
        return replaceFlag(url, getDensityBucket());
    }

    public static String parseThumbBucketFlag(String url)
    {
        return replaceFlag(url, THUMB_BUCKET);
    }

    private static String replaceFlag(String url, String bucket)
    {
        return url == null ? null : url.replace(BUCKET_FLAG, bucket);
    }

    private static String getDensityBucket()
    {
        int dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_LOW)
            return "ldpi";
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM)
            return "mdpi";
        if (dpi <= DisplayMetrics.DENSITY_HIGH)
            return "hdpi";
        if (dpi <= DisplayMetrics.DENSITY_XHIGH)
            return "xhdpi";
        if (dpi <= DisplayMetrics.DENSITY_XXHIGH)
            return "xxhdpi";
        return "xxxhdpi";
    }
}
