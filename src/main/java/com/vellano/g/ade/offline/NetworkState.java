package com.vellano.g.ade.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state and the offline cache's policy. The app has no cache settings, so cached files are
 * always used, and queued downloads are sent again whenever there is a network.
 */
public final class NetworkState {

    private NetworkState() {
    }

    public static boolean isConnected() {
        final ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return isConnected();
    }
}
