package com.pelnenix.bearing.client.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns an image Uri (a picked or captured photo) into a file path that can be decoded.
 */
public final class ImageFilePath
{
    private static final String TAG = ImageFilePath.class.getSimpleName();

    private ImageFilePath()
    {
    }

    /**
     * A file: Uri gives its path. A content: Uri gives the file the provider names in its _data
     * column, or else a copy of its content in the cache directory. null when it can't be read.
     */
    public static String getPath(Context context, Uri uri)
    {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
        {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try
        {
            cursor = resolver.query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                String path = cursor.getString(0);
                if (path != null && new File(path).canRead())
                {
                    return path;
                }
            }
        }
        catch (RuntimeException e)
        {
            // providers without a _data column: copy the content below
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        File copy = new File(context.getCacheDir(), "image_" + System.currentTimeMillis());
        try
        {
            InputStream in = resolver.openInputStream(uri);
            if (in == null)
            {
                return null;
            }
            OutputStream out = null;
            try
            {
                out = new FileOutputStream(copy);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                }
            }
            finally
            {
                in.close();
                if (out != null)
                {
                    out.close();
                }
            }
            return copy.getAbsolutePath();
        }
        catch (IOException | SecurityException e)
        {
            CCLogger.warn(TAG, "getPath", "cannot read " + uri, e);
            return null;
        }
    }
}
