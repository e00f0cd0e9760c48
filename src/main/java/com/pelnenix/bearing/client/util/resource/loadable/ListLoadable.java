package com.pelnenix.bearing.client.util.resource.loadable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.resource.BucketUtil;

import java.io.File;

/**
 * An image file in the app's or the active event's asset folder, downloaded from its URL when it is
 * not there yet. Without an asset path the file name is made from the URL.
 */
public class ListLoadable implements ILoadable
{
    private final String assetPath;
    private final String url;
    private final DBContext.DBContextType dbContextType;
    private final boolean thumbnail;
    private boolean icon = true;
    private int tintColor;

    public ListLoadable(String url)
    {
        this(null, url, DBContext.DBContextType.EVENT, false);
    }

    /**
     * @param assetPath path relative to the asset folder, or null to derive it from the URL
     * @param thumbnail true to load the thumbnail version of the URL
     */
    public ListLoadable(String assetPath, String url, DBContext.DBContextType dbContextType, boolean thumbnail)
    {
        this.assetPath = assetPath;
        this.url = url;
        this.dbContextType = dbContextType;
        this.thumbnail = thumbnail;
    }

    /**
     * Icons are decoded small; other images (photos) at up to full screen size.
     */
    public void setIcon(boolean icon)
    {
        this.icon = icon;
    }

    public boolean isIcon()
    {
        return icon;
    }

    @Override
    public String getAssetPath()
    {
        String relative = assetPath;
        if (relative == null)
        {
            if (url == null)
                return null;
            relative = "images/" + Integer.toHexString(url.hashCode()) + "_" + url.length() + (thumbnail ? "_thumb" : "");
        }
        String root = dbContextType == DBContext.DBContextType.APP
                ? FileManager.getAssetAbsolutePath() : FileManager.getEventAssetAbsolutePath() + "/";
        return root + (relative.startsWith("/") ? relative.substring(1) : relative);
    }

    @Override
    public String getAssetUrl()
    {
        return thumbnail ? BucketUtil.parseThumbBucketFlag(url) : BucketUtil.parseBucketFlag(url);
    }

    @Override
    public boolean exists()
    {
        String path = getAssetPath();
        return path != null && new File(path).isFile();
    }

    @Override
    public String getCacheKey()
    {
        return getAssetPath() + (icon ? "#icon" : "#full");
    }

    @Override
    public void didFinishLoad(boolean success)
    {
    }

    @Override
    public boolean isTintable()
    {
        return false;
    }

    @Override
    public int getThemedTintColor()
    {
        return tintColor;
    }

    @Override
    public void setThemedTintColor(int color)
    {
        tintColor = color;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ListLoadable))
            return false;
        ListLoadable other = (ListLoadable) o;
        return icon == other.icon && thumbnail == other.thumbnail && dbContextType == other.dbContextType
                && equal(assetPath, other.assetPath) && equal(url, other.url);
    }

    private static boolean equal(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode()
    {
        return (assetPath == null ? 0 : assetPath.hashCode()) * 31 + (url == null ? 0 : url.hashCode());
    }

    @Override
    public String toString()
    {
        return "ListLoadable{" + (assetPath != null ? assetPath : url) + "}";
    }
}
