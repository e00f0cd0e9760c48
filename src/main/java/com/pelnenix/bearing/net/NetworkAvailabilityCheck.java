package com.pelnenix.bearing.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Utility methods for checking if the user has a network connection
 */
public abstract class NetworkAvailabilityCheck {
    public static final String TAG = NetworkAvailabilityCheck.class.getSimpleName();

    public enum Connection {
        WIFI,
        MOBILE,
        NONE
    }
    /** Returns true the user can connect to a remote network **/
    public static boolean isNetworkAvailable() {
        // Only wifi and mobile transports count here, so any other connected network type reports
        // NONE even when isOnline() returns true.
        Connection connection = availableConnection(ApplicationDelegate.getContext());
        return (connection != Connection.NONE);
    }
    /** Returns true if ConnectionManager API indicates the user is online **/
    public static boolean isOnline() {
        Context context = ApplicationDelegate.getContext();
        ConnectivityManager cm =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network, and that is treated
        // as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /** Returns true if a wifi connection is available **/
    public static boolean wifiEnabled(ConnectivityManager connMan) {
        NetworkInfo networkInfo = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null && networkInfo.isConnected();
    }

    /** Returns true if a mobile connection is available **/
    public static boolean mobileEnabled(ConnectivityManager connMan) {
        NetworkInfo networkInfo = connMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return networkInfo != null && networkInfo.isConnected();
    }


    /** @return "Wifi", "Mobile" or "None"  enum for available connection. */
    public static Connection availableConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifi = wifiEnabled(cm);
        boolean mobile = mobileEnabled(cm);
        // Wifi wins when both are connected, so MOBILE is returned only while wifi is down.
        return wifi ? Connection.WIFI : mobile ? Connection.MOBILE : Connection.NONE;
    }
}
