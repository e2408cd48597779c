package fr.norvivan.andalous;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's network, as the cache and the screens gate downloads on it. False until init. */
public final class NetworkState {
    private static Context context;

    private NetworkState() {
    }

    static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /** Some network is connected. */
    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** The active network is Wi-Fi. */
    static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Connected and not metered. */
    static boolean isDownloadAllowed() {
        return isAvailable() && !connectivity().isActiveNetworkMetered();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo activeNetwork() {
        return context == null ? null : connectivity().getActiveNetworkInfo();
    }
}
