/*
 * Answers from the active network only. It returns true when the system reports an active network
 * that is connected, and false when there is no ConnectivityManager or no active network.
 */
package app.download.io;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the downloader whether there is a network to download over.
 */
public class NetworkMonitor {

    private final Context context;

    public NetworkMonitor(Context context) {
        // Holds the application context when there is one, rather than the caller's context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @SuppressWarnings("deprecation")
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
