/*
 * A connectivity callback that, on each capability change reporting a validated network, posts a
 * new TrackingRunnable (the monitor and 1) to the monitor's main handler. That work then runs on
 * the handler's thread, not the callback's, and repeated changes post repeatedly.
 */
package app.core;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import kotlin.jvm.internal.Intrinsics;

/**
 * Posts to the monitor's main-thread handler once the network reports validated internet.
 */
public final class NetworkCallbackAdapter extends ConnectivityManager.NetworkCallback {
    public final NetworkMonitor watcher;

    public NetworkCallbackAdapter(NetworkMonitor networkMonitor) {
        this.watcher = networkMonitor;
    }

    @Override
    public final void onCapabilitiesChanged(Network n, NetworkCapabilities caps) {
        Intrinsics.checkNotNullParameter(n, "n");
        Intrinsics.checkNotNullParameter(caps, "caps");
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            this.watcher.mainHandler.post(new app.core.TrackingRunnable(this.watcher, 1));
        }
    }
}
