package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;

/**
 * Asks the user for runtime permissions on behalf of an activity and runs each request's
 * PermissionDelegate when the answer comes back (the activity forwards
 * onRequestPermissionsResult here).
 */
public class PermissionManager
{
    private final Activity activity;

    private final SparseArray<PermissionDelegate> pending = new SparseArray<PermissionDelegate>();

    public PermissionManager(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Runs onPermissionGranted at once when the permission is already held, else asks for it.
     */
    public void requestPermission(int requestCode, String permission, PermissionDelegate delegate)
    {
        if (delegate.isPermissionGranted())
        {
            delegate.onPermissionGranted();
        }
        else
        {
            pending.put(requestCode, delegate);
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        PermissionDelegate delegate = pending.get(requestCode);
        if (delegate != null)
        {
            pending.remove(requestCode);
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                delegate.onPermissionGranted();
            }
            else
            {
                delegate.onPermissionDenied();
            }
        }
    }
}
