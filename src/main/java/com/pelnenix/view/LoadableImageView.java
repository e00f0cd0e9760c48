package com.pelnenix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * ImageView that shows a loadable, loaded through its bitmap handler (or a shared plain one when
 * none is set). Results for a loadable it no longer shows are ignored, so list rows can be
 * recycled. A tintable loadable is drawn in its theme tint colour.
 */
public class LoadableImageView extends ImageView implements ILoadableHandler.Callback, IThemeable
{
    private static BitmapHandler sharedHandler;

    private ILoadableHandler handler;
    private ILoadable loadable;
    private boolean showsOwnImage;
    private boolean paused;
    private boolean loadPending;

    public LoadableImageView(Context context)
    {
        super(context);
    }

    public LoadableImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LoadableImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setBitmapHandler(ILoadableHandler handler)
    {
        this.handler = handler;
    }

    public ILoadable getLoadable()
    {
        return loadable;
    }

    public void setLoadable(ILoadable loadable)
    {
        load(loadable);
    }

    /**
     * Shows the loadable; null shows the handler's default image, if it has one.
     */
    public void load(ILoadable loadable)
    {
        this.loadable = loadable;
        showsOwnImage = false;
        setImageDrawable(null);
        loadPending = paused;
        if (!paused)
            loadableHandler().load(loadable, this);
    }

    /**
     * While paused a new loadable is only remembered; it is loaded when the view is resumed.
     */
    public void setPaused(boolean paused)
    {
        this.paused = paused;
        if (!paused && loadPending)
        {
            loadPending = false;
            loadableHandler().load(loadable, this);
        }
    }

    private ILoadableHandler loadableHandler()
    {
        if (handler != null)
            return handler;
        synchronized (LoadableImageView.class)
        {
            if (sharedHandler == null)
                sharedHandler = new BitmapHandler(null);
            return sharedHandler;
        }
    }

    @Override
    public void didLoad(ILoadable loadable, Bitmap bitmap, boolean isDefault)
    {
        if (loadable != this.loadable)
            return;
        if (bitmap == null)
            setImageDrawable(null);
        else
            setLoadedBitmap(bitmap);
        showsOwnImage = bitmap != null && !isDefault;
        applyTint();
    }

    /**
     * Puts a loaded bitmap into the view.
     */
    protected void setLoadedBitmap(Bitmap bitmap)
    {
        setImageBitmap(bitmap);
    }

    private void applyTint()
    {
        if (showsOwnImage && loadable != null && loadable.isTintable() && loadable.getThemedTintColor() != 0)
            setColorFilter(loadable.getThemedTintColor(), PorterDuff.Mode.SRC_IN);
        else
            clearColorFilter();
    }

    @Override
    public void setThemedImage(Drawable drawable)
    {
        setImageDrawable(drawable);
    }

    @Override
    public void refreshThemeValues()
    {
        refreshThemeValues(false);
    }

    /**
     * Applies the loadable's current tint, or loads the loadable again when reload is set.
     */
    public void refreshThemeValues(boolean reload)
    {
        if (reload)
            load(loadable);
        else
            applyTint();
    }
}
