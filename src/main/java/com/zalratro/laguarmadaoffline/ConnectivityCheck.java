package com.zalratro.laguarmadaoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network checks of the download cache and the screens. They answer from the
 * ConnectivityManager of the application context that AudioCacheService hands over when it is
 * created; the screens ask only while that service is bound.
 */
public class ConnectivityCheck
{
    /**
     * This is null until init, and any check made before init throws NullPointerException.
     */
    private static Context context;

    static void init(Context anyContext)
    {
        // The application context is kept so the static field holds no activity or service beyond
        // its life.
        context = anyContext.getApplicationContext();
    }

    private static NetworkInfo activeNetwork()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as no network.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * A network is up or coming up, so a download may be queued.
     */
    public static boolean isConnected()
    {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnectedOrConnecting();
    }

    /**
     * A network is up, so a queued download may start.
     */
    public static boolean isOnline()
    {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    /**
     * The network in use is Wi-Fi.
     */
    public static boolean isWifi()
    {
        NetworkInfo network = activeNetwork();
        // This asks isConnected, not isConnectedOrConnecting, so Wi-Fi still coming up does not
        // count.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
