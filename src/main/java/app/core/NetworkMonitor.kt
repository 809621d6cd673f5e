/*
 * Turns connectivity callbacks into browser online and offline events in the activity's WebView.
 * Every callback, whatever network it names, re-reads the active network and counts it as
 * connected only if it has both the internet and validated capabilities. An event is dispatched
 * only when that result differs from the last one kept in online. Capability changes also go to a
 * NetworkCallbackAdapter, which reloads the start page after the offline page.
 */
package app.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.ixlera.pasajero.nativo.MainActivity

internal class NetworkMonitor(
    activity: MainActivity,
    @JvmField val activityHolder: ActivityHolder,
) {
    @JvmField val connectivityManager =
        activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Starts false, so the first connected check fires 'online' while a first disconnected check
     * fires nothing.
     */
    private var online = false

    /** Whether stateListener is registered; MainActivity sets it in onStart and onStop. */
    @JvmField var registered = false
    private val reloader = NetworkCallbackAdapter(this)

    @JvmField val stateListener = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            updateOnline()
        }

        override fun onLost(network: Network) {
            updateOnline()
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            updateOnline()
            reloader.onCapabilitiesChanged(network, capabilities)
        }

        private fun updateOnline() {
            // Posting to the main looper keeps online on one thread and runs evaluateJavascript on
            // the main thread.
            mainHandler.post {
                val network = connectivityManager.activeNetwork
                val connected = if (network == null) {
                    false
                } else {
                    val capabilities = connectivityManager.getNetworkCapabilities(network)
                    capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }
                if (connected != online) {
                    online = connected
                    activityHolder.activity.webView?.evaluateJavascript(
                        "window.dispatchEvent(new Event('${if (connected) "online" else "offline"}'))",
                        null,
                    )
                }
            }
        }
    }
}
