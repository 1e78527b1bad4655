package com.mivorio.dev378700.app440170;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the active network. AudioCacheService hands over the application context in its
 * onCreate; until then every answer is false.
 */
public final class ConnectivityUtil {
    private static Context context;

    private ConnectivityUtil() {
    }

    static void init(Context context) {
        ConnectivityUtil.context = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * True when a network can be used, even if it is still connecting.
     */
    public static boolean isAvailable() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isAvailable();
    }

    public static boolean isOnline() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    /**
     * True when the cached files can be used. They lie in the app's own files directory, so this
     * needs no network at all, only the context the cache service hands over.
     */
    public static boolean allowCacheUse() {
        return context != null;
    }
}
