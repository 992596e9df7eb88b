/*
 * Finds open TCP ports on a host with non-blocking connects: a batch of channels connects at once
 * and a selector collects the ones that finish within the timeout.
 */
package com.pelberio.mika.core.adb

import java.net.InetSocketAddress
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel

/**
 * Finds which ports accept a TCP connection on a host: openPorts splits the range into batches of
 * [batch] ports, and scanBatch starts a non-blocking connect for each port in a batch, then waits
 * on one selector up to [timeoutMs] for those connects to finish.
 */
class NioPortScanner(
    private val batch: Int = 512,
    private val timeoutMs: Long = 300L,
) {
    /** The ports of [ports] that accept a connection on [host]. */
    fun openPorts(host: String, ports: IntRange): List<Int> {
        val open = ArrayList<Int>()
        // With 1000 ports and batch 512, the batches hold 512 and 488 ports; each comes back
        // sorted and they run in ascending order, so the merged list stays ascending.
        ports.chunked(batch).forEach { open += scanBatch(host, it) }
        return open
    }

    private fun scanBatch(host: String, ports: List<Int>): List<Int> {
        val open = ArrayList<Int>()
        Selector.open().use { selector ->
            val channels = ArrayList<SocketChannel>()
            try {
                for (port in ports) {
                    val ch = SocketChannel.open()
                    channels += ch
                    ch.configureBlocking(false)
                    // A connect that completes at once counts as open without registering; the
                    // others wait for OP_CONNECT with their port attached.
                    if (ch.connect(InetSocketAddress(host, port))) open += port
                    else ch.register(selector, SelectionKey.OP_CONNECT, port)
                }
                val deadline = System.currentTimeMillis() + timeoutMs
                while (selector.keys().isNotEmpty()) {
                    val left = deadline - System.currentTimeMillis()
                    // Stops once the deadline passes, so each batch waits about [timeoutMs] at
                    // most.
                    if (left <= 0 || selector.select(left) == 0 && System.currentTimeMillis() >= deadline) break
                    val it = selector.selectedKeys().iterator()
                    while (it.hasNext()) {
                        val key = it.next()
                        it.remove()
                        val ch = key.channel() as SocketChannel
                        // A refused connect throws from finishConnect, and that port counts as
                        // closed.
                        if (runCatching { ch.finishConnect() }.getOrDefault(false)) open += key.attachment() as Int
                        key.cancel()
                    }
                }
            } finally {
                // Every channel is closed, connected or not, even when opening or connecting one
                // throws.
                channels.forEach { runCatching { it.close() } }
            }
        }
        return open.sorted()
    }
}
