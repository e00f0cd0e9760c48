/*
 * Shows a launch item's name and loads its icon through an ILoadableHandler, drawing the icon
 * above the text once it arrives. setLaunchItem stores the item as the tag, clears any old icon
 * and starts a load. didLoad is the handler's callback and applies only the result for the latest
 * request, so a reused button never shows an earlier item's icon. Buttons given no handler share
 * one lazily created BitmapHandler.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * A launch button of the event guide: the launch item's icon above its name. The launch item is
 * the button's tag, so the guide's click handler knows where the button leads.
 */
public class StyledLaunchButton extends Button implements ILoadableHandler.Callback
{
    /**
     * Created on first need under the class lock and used by every button that was not given its
     * own handler.
     */
    private static BitmapHandler sharedHandler;

    private ILoadableHandler handler;
    /**
     * The loadable last requested; didLoad compares against it by identity to drop late results
     * that belong to earlier items.
     */
    private ILoadable loadable;

    public StyledLaunchButton(Context context)
    {
        super(context);
    }

    public StyledLaunchButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setBitmapHandler(ILoadableHandler handler)
    {
        this.handler = handler;
    }

    public void setLaunchItem(LaunchItem launchItem)
    {
        setTag(launchItem);
        setText(launchItem.getDisplayName());
        // Removes the previous item's icon, so a reused button shows only its text until the new
        // icon loads.
        setCompoundDrawables(null, null, null, null);
        loadable = LaunchItem.getLoadable(launchItem.getIconName(), "ic_default", getResources());
        // A null loadable means nothing is loaded and the button stays text only.
        if (loadable != null)
        {
            loadableHandler().load(loadable, this);
        }
    }

    private ILoadableHandler loadableHandler()
    {
        if (handler != null)
        {
            return handler;
        }
        // The null check and the creation sit inside the lock, so two threads calling at once
        // cannot create two shared handlers.
        synchronized (StyledLaunchButton.class)
        {
            if (sharedHandler == null)
            {
                sharedHandler = new BitmapHandler(null);
            }
            return sharedHandler;
        }
    }

    @Override
    public void didLoad(ILoadable loadable, Bitmap bitmap, boolean isDefault)
    {
        // A result for any loadable other than the current one belongs to an item this button no
        // longer shows; a null bitmap leaves the text-only state.
        if (loadable != this.loadable || bitmap == null)
        {
            return;
        }
        BitmapDrawable icon = new BitmapDrawable(getResources(), bitmap);
        // 40 dp in pixels: on a screen with density 2.0, Math.round(40 × 2.0) gives 80, so the
        // icon is 80 by 80 pixels.
        int size = Math.round(40 * getResources().getDisplayMetrics().density);
        // setCompoundDrawables draws with the bounds already set on the drawable, so they must be
        // set first; otherwise the icon has zero size.
        icon.setBounds(0, 0, size, size);
        setCompoundDrawables(null, icon, null, null);
    }
}
