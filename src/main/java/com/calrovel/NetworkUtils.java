/*
 * Reports whether the device has a connected network, for code with no Context at hand, by
 * reaching the running Application through reflection and asking its ConnectivityManager for the
 * active network.
 */
package com.calrovel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for callers that hold no Context.
 */
final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the device has a connected network. The application is the one the framework
     * started in this process (ActivityThread.currentApplication).
     */
    @SuppressWarnings("deprecation")
    static boolean isAvailable() {
        try {
            // If this yields null, the next line throws NullPointerException, and the catch below
            // turns that into false, as it does for any reflection failure.
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
