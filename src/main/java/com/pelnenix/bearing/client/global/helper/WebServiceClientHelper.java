package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.UUID;

/**
 * Values that identify this app and device to the hub: the User-Agent text and the device id.
 */
public class WebServiceClientHelper
{
    private static WebServiceClientHelper instance;

    private String userAgent;
    private String deviceUdid;

    public static synchronized WebServiceClientHelper getInstance()
    {
        if (instance == null)
        {
            instance = new WebServiceClientHelper();
        }
        return instance;
    }

    /** e.g. "com.pelnenix.appzKdGybuBUF/1.0 (Android 15; Pixel)". */
    public synchronized String userAgent()
    {
        if (userAgent == null)
        {
            Context context = ApplicationDelegate.getContext();
            String version = "0";
            try
            {
                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // keep "0"
            }
            userAgent = String.format("%s/%s (Android %s; %s)", context.getPackageName(), version, Build.VERSION.RELEASE, Build.MODEL);
        }
        return userAgent;
    }

    /** The device's Android id, or a random id kept for the app's lifetime when it has none. */
    public synchronized String getDeviceUdid()
    {
        if (deviceUdid == null)
        {
            deviceUdid = Settings.Secure.getString(ApplicationDelegate.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(deviceUdid))
            {
                deviceUdid = UUID.randomUUID().toString();
            }
        }
        return deviceUdid;
    }
}
