/*
 * Finds the port adbd listens on for wireless debugging and connects to it. Candidates come in
 * this order: a one-shot manual port, the adbd TLS port property, mDNS, the cached port, and last
 * a local port scan (reported through scanning while it runs). Each candidate is tried on
 * localhost; the first that connects is cached. When none connects, the last error is thrown.
 */
package com.pelberio.mika.core.adb

import java.io.IOException

class AdbConnectPort(
    private val tlsPort: () -> Int?,
    private val finder: AdbServiceFinder,
    private val cache: PortCache,
    private val candidates: (ConnectCandidates) -> Unit = {},
    private val scan: LocalPortScan? = null,
    private val manualPort: () -> Int? = { null },
    private val scanning: (Boolean) -> Unit = {},
    private val host: String = "127.0.0.1",
) {
    suspend fun connect(open: (String, Int) -> AdbConnection): AdbConnection {
        val manual = manualPort()
        val property = tlsPort()
        val mdns = runCatching { finder.findPorts(CONNECT_SERVICE, MDNS_TIMEOUT_MS) }.getOrDefault(emptyList())
        val cached = cache.load()
        var tried = ConnectCandidates(manual, property, mdns, cached, emptyList())
        candidates(tried)
        var last: Exception? = null
        for (port in tried.ordered) {
            try {
                return open(host, port).also { cache.save(port) }
            } catch (e: Exception) {
                last = e
            }
        }
        val scanned = scan?.let {
            scanning(true)
            try {
                it.scan()
            } finally {
                scanning(false)
            }
        }.orEmpty().filterNot { it in tried.ordered }
        tried = tried.copy(scanned = scanned)
        candidates(tried)
        for (port in scanned) {
            try {
                return open(host, port).also { cache.save(port) }
            } catch (e: Exception) {
                last = e
            }
        }
        throw last ?: IOException("no adb port found")
    }

    companion object {
        const val CONNECT_SERVICE = "_adb-tls-connect._tcp"
        private const val MDNS_TIMEOUT_MS = 2_000L
    }
}
