package com.garvolia.lgunhabndlnkp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connection. AudioCacheService hands it a Context in onCreate.
 */
public final class ConnectivityUtil {
    private static Context context;

    public static void setContext(Context context) {
        ConnectivityUtil.context = context.getApplicationContext();
    }

    /**
     * True while ConnectivityManager reports an active, connected network.
     */
    public static boolean isAvailable() {
        if (context == null) return false;
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
