package com.pelnenix.bearing.client.util.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * What to do once a runtime permission is granted or refused.
 */
public abstract class PermissionDelegate
{
    private final Context context;
    private final String permission;

    public PermissionDelegate(Context context, String permission)
    {
        this.context = context;
        this.permission = permission;
    }

    public abstract void onPermissionGranted();

    /**
     * Called when the user refuses the permission; nothing happens by default.
     */
    public void onPermissionDenied()
    {
    }

    public boolean isPermissionGranted()
    {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
