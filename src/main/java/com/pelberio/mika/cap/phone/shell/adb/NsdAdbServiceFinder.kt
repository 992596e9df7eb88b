/*
 * Finds adb services on the local network with Android's NsdManager: discovery runs for the
 * given time, every found service is resolved, and the ports collected so far are returned.
 */
package com.pelberio.mika.cap.phone.shell.adb

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.pelberio.mika.core.adb.AdbServiceFinder
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Looks up the ports of DNS-SD services of a given type. Discovery is started with one listener
 * that asks NsdManager to resolve each found service, and each resolved port above zero is added
 * once to a shared list. The calling coroutine then polls that list every 100 ms. It stops at the
 * first port or when the window ends, and stops discovery on the way out.
 */
class NsdAdbServiceFinder(context: Context) : AdbServiceFinder {
    private val nsd = context.applicationContext.getSystemService(NsdManager::class.java)!!

    @Suppress("DEPRECATION")
    override suspend fun findPorts(type: String, timeoutMs: Long): List<Int> = withContext(Dispatchers.IO) {
        // Written from NsdManager's callbacks while the polling loop reads it, so it needs a
        // thread-safe list.
        val ports = CopyOnWriteArrayList<Int>()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                // If resolving one service throws, that service is skipped and discovery keeps
                // running.
                runCatching {
                    nsd.resolveService(info, object : NsdManager.ResolveListener {
                        override fun onServiceResolved(resolved: NsdServiceInfo) {
                            if (resolved.port > 0 && resolved.port !in ports) ports += resolved.port
                        }

                        override fun onResolveFailed(i: NsdServiceInfo, errorCode: Int) {}
                    })
                }
            }

            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        val started = runCatching { nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener) }.isSuccess
        // When discovery never started there is nothing to stop, so no port is returned.
        if (!started) return@withContext emptyList()
        try {
            // Returns as soon as a port is in, or after the whole window.
            val end = System.currentTimeMillis() + timeoutMs
            while (ports.isEmpty() && System.currentTimeMillis() < end) delay(100)
        } finally {
            // Sits in finally so discovery also ends when the coroutine is cancelled during the
            // wait.
            runCatching { nsd.stopServiceDiscovery(listener) }
        }
        // Can hold more than one port when several resolve within the same 100 ms step.
        ports.toList()
    }
}
