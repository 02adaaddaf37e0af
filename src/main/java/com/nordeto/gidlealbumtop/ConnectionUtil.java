package com.nordeto.gidlealbumtop;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device is online, from its active network as ConnectivityManager reports it.
 */
public final class ConnectionUtil {

    /**
     * The application context, set by AudioApplication.onCreate. Without it the network state
     * cannot be read, and isConnected answers false.
     */
    static Context context;

    private ConnectionUtil() {
    }

    public static boolean isConnected() {

        if (context == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null ? manager.getActiveNetworkInfo() : null);
        return info != null && info.isConnected();
    }
}
