/*
 * Combines connectivity and storage state into yes/no answers. init must run first, because
 * without the stored application context no ConnectivityManager is found and the network checks
 * return false. canAutoDownload builds on canCache and isConnected.
 */
package com.ixlerel.dev5967.app614126;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Answers whether downloads and the audio cache can be used right now.
 */
public final class NetworkChecker {
    /**
     * Volatile so that a context set by init on one thread is seen by callers on other threads;
     * keeping the application context avoids holding an activity.
     */
    private static volatile Context appContext;

    private NetworkChecker() {
    }

    /**
     * Gives the checker the application context it asks the ConnectivityManager through.
     */
    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager getConnectivityManager() {
        Context context = appContext;
        return context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    /**
     * @return true when the active network is connected
     */
    public static boolean isConnected() {
        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // False before init or when there is no active network.
        return info != null && info.isConnected();
    }

    /**
     * @return true when the external storage that holds the cached files is mounted
     */
    public static boolean canCache() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued items download by themselves only when they can be cached and the connection is not
     * metered (e.g. Wi-Fi).
     */
    public static boolean canAutoDownload() {
        ConnectivityManager cm = getConnectivityManager();
        // The order matters: before init cm is null, isConnected is then false, and the && stops
        // before the metered check is reached with null.
        return canCache() && isConnected() && !ConnectivityManagerCompat.isActiveNetworkMetered(cm);
    }
}
