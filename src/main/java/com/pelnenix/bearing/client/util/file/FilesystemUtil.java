package com.pelnenix.bearing.client.util.file;

import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File system chores.
 */
public final class FilesystemUtil
{
    private static final String TAG = FilesystemUtil.class.getSimpleName();

    private FilesystemUtil()
    {
    }

    /**
     * Writes the data to the path, replacing any file there and creating missing folders.
     *
     * @return the file written, or null on failure
     */
    public static File saveDataToFile(byte[] data, String path)
    {
        if (data == null || path == null)
        {
            return null;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null)
        {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try
        {
            out = new FileOutputStream(file);
            out.write(data);
            return file;
        }
        catch (IOException e)
        {
            CCLogger.error(TAG, "saveDataToFile", "cannot write " + path, e);
            return null;
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    CCLogger.warn(TAG, "saveDataToFile", "cannot close " + path);
                }
            }
        }
    }

    /**
     * Deletes the file, or the folder with everything in it.
     *
     * @return whether nothing is left at the path
     */
    public static boolean deleteRecursively(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }
}
