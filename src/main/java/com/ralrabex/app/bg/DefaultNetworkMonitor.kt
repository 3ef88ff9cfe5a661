/*
 * Keeps the system's current default network in a field while a callback is registered. start
 * registers one default-network callback whose events set or clear the field, and stop unregisters
 * it and clears the field. Both methods are synchronized, and the field is volatile because the
 * callback thread writes it.
 */
package com.ralrabex.app.bg

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.ralrabex.app.Application

/** Tracks the default network while the core runs. */
object DefaultNetworkMonitor {
    @Volatile var defaultNetwork: Network? = null
        private set
    private var callback: ConnectivityManager.NetworkCallback? = null

    private val connectivity: ConnectivityManager
        get() = Application.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Synchronized
    fun start() {
        // A repeated start does nothing until stop has cleared the callback.
        if (callback != null) return
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                defaultNetwork = network
            }

            override fun onLost(network: Network) {
                if (defaultNetwork == network) defaultNetwork = null
            }
        }
        connectivity.registerDefaultNetworkCallback(networkCallback)
        callback = networkCallback
    }

    @Synchronized
    fun stop() {
        callback?.let { connectivity.unregisterNetworkCallback(it) }
        callback = null
        defaultNetwork = null
    }

    /** A key that tells networks apart. */
    fun networkKey(network: Network): Long = network.networkHandle
}
