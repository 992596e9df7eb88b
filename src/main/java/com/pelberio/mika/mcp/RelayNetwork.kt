/*
 * Watches the default network while the relay runs and asks it to reconnect whenever a new network
 * becomes available, so the relay socket does not sit on a network that went away.
 */
package com.pelberio.mika.mcp

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network

class RelayNetwork(context: Context, private val onNetwork: () -> Unit) {
    private val connectivity = context.applicationContext.getSystemService(ConnectivityManager::class.java)
    private var callback: ConnectivityManager.NetworkCallback? = null
    // The first onAvailable reports the network already up at registration, not a change.
    private var current: Network? = null

    @Synchronized
    fun start() {
        if (callback != null || connectivity == null) return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val previous = synchronized(this@RelayNetwork) { current.also { current = network } }
                if (previous != null && previous != network) onNetwork()
            }
        }
        runCatching { connectivity!!.registerDefaultNetworkCallback(cb) }.onSuccess { callback = cb }
    }

    @Synchronized
    fun stop() {
        callback?.let { cb -> runCatching { connectivity?.unregisterNetworkCallback(cb) } }
        callback = null
        current = null
    }
}
