/*
 * Decides whether the app is online by combining the OS's network validation with a repeated HEAD
 * request to a fixed page. It calls onModeChanged only when that result flips. start registers a
 * callback for internet-capable networks and launches the probe loop, and stop undoes both. The
 * network callback can only report offline, when no validated network remains. Online is reported
 * only by the probe after a successful request. publishMode is the single path to the listener: it
 * drops repeated results and posts each change to the main thread.
 */
package ke.co.ulizianowai.lumiapp.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import ke.co.ulizianowai.lumiapp.LumiConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

class ConnectivityMonitor(
    private val context: Context,
    private val onModeChanged: (isOnline: Boolean) -> Unit
) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Null until the first publish, so the first result, online or offline, always reaches the
     * listener.
     */
    @Volatile private var lastKnownMode: Boolean? = null
    /** Networks the OS reports validated; the flag below holds while any one of them is. */
    private val validatedNetworks = java.util.Collections.synchronizedSet(mutableSetOf<Network>())
    private val osReportsValidated: Boolean get() = validatedNetworks.isNotEmpty()
    private var probeJob: Job? = null

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                validatedNetworks.add(network)
            } else {
                validatedNetworks.remove(network)
            }
            // Gaining validation never reports online here; that waits for the next probe, up to
            // one REACHABILITY_CHECK_INTERVAL_MS later.
            if (!osReportsValidated) publishMode(false)
        }

        override fun onLost(network: Network) {
            validatedNetworks.remove(network)
            if (!osReportsValidated) publishMode(false)
        }
    }

    fun start() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(request, networkCallback)
        startProbeLoop()
    }

    fun stop() {
        connectivityManager.unregisterNetworkCallback(networkCallback)
        probeJob?.cancel()
    }

    private fun startProbeLoop() {
        probeJob = scope.launch {
            // The first check runs at once on start, then once per interval until the job is
            // cancelled.
            while (isActive) {
                if (osReportsValidated) {
                    publishMode(probeSiteReachable())
                } else {
                    publishMode(false)
                }
                delay(LumiConfig.REACHABILITY_CHECK_INTERVAL_MS)
            }
        }
    }

    /**
     * The blocking network call runs on the IO dispatcher so the loop's main-thread coroutine is
     * not blocked.
     */
    private suspend fun probeSiteReachable(): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = URL("https://app-host.example/privacy-policy")
            val conn = url.openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "HEAD"
                connectTimeout = LumiConfig.REACHABILITY_TIMEOUT_MS
                readTimeout = LumiConfig.REACHABILITY_TIMEOUT_MS
            }
            // disconnect sits in finally, so the connection is released even when reading the
            // status throws.
            val code = try { conn.responseCode } finally { conn.disconnect() }
            // A 200 or 301 counts as reachable, and so does 429, since the server did answer. A
            // 404 or 500 counts as offline, and any exception, such as a timeout, gives false.
            code in 200..399 || code == 429
        } catch (e: Exception) {
            false
        }
    }

    // Synchronized, as the network callback and the probe call it from two threads; the posts
    // then follow the order of the changes.
    @Synchronized
    private fun publishMode(isOnline: Boolean) {
        if (lastKnownMode != isOnline) {
            lastKnownMode = isOnline
            // Posting to Main means onModeChanged always runs on the main thread, whichever thread
            // made the change.
            scope.launch(Dispatchers.Main) {
                onModeChanged(isOnline)
            }
        }
    }
}
