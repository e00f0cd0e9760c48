package com.pelnenix.bearing.client.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

/**
 * Decodes image files at the size they are shown at.
 */
public final class BitmapTransformer
{
    private static final int THUMBNAIL_SIZE = 200;

    private BitmapTransformer()
    {
    }

    /**
     * The image centre-cropped and scaled to width x height; null when the file can't be decoded.
     * The file is decoded subsampled, never larger than needed.
     */
    public static Bitmap getSizedBitmap(String path, int width, int height)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height)
        {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * A square thumbnail of the image, as shown in the share dialog.
     */
    public static Bitmap getThumbnail(String path)
    {
        return getSizedBitmap(path, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }
}
