/*
 * Serves the remote endpoints over a small embedded HTTP server. Each request first passes the
 * token-based access gate and is then routed by `RemoteEndpoints`. Call `start` to bind and `stop`
 * to release. `activity` reflects the client tracking done inside the endpoints.
 */
package com.pelberio.mika.core.remote

import com.pelberio.mika.core.device.DeviceAccess
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import kotlinx.coroutines.flow.StateFlow

class RemoteHost(
    tasks: RemoteTasks,
    private val token: () -> String,
    private val port: Int,
    private val allowAllInterfaces: Boolean,
    serverVersion: String,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val onError: (Throwable) -> Unit = {},
    loopbackToken: () -> String = { "" },
    device: DeviceAccess? = null,
    history: RemoteHistory? = null,
    records: RunExportSource? = null,
    private val endpoints: RemoteEndpoints = RemoteEndpoints(tasks, serverVersion, clock, device, history, records),
) {
    val activity: StateFlow<RemoteActivity> = endpoints.activity
    private var server: MiniHttpServer? = null
    private val access = RemoteAccess(token, clock, loopbackToken = loopbackToken)

    // Returns -1 whenever no server is running.
    val boundPort: Int get() = server?.port ?: -1

    /** Runs the request through the access gate, then hands it to the endpoints. */
    fun handle(req: HttpRequest): HttpResponse = access.handle(req, endpoints::handle)

    @Throws(IOException::class)
    fun start() {
        // Peers are admitted only when both the local and remote addresses are private.
        val s = MiniHttpServer(
            bind = bindAddress(allowAllInterfaces, port),
            handler = ::handle,
            lanPolicy = { local, peer -> RemoteAccess.privateAddress(local) && RemoteAccess.privateAddress(peer) },
            onError = onError,
        )
        s.start()
        // The server is stored only after `start` succeeds, so a failed bind leaves `boundPort` at
        // -1.
        server = s
    }

    fun stop() {
        server?.stop()
        // Calling `stop` twice, or before `start`, does nothing.
        server = null
    }

    companion object {
        /**
         * 10 × 60 000 = 600 000 ms, or ten minutes.
         */
        const val RECENT_MS = 10 * 60_000L

        /**
         * With `allowAllInterfaces`, it binds the wildcard address on `port`; otherwise it binds
         * only the one fixed IPv4 address.
         */
        @Throws(UnknownHostException::class)
        fun bindAddress(allowAllInterfaces: Boolean, port: Int): InetSocketAddress =
            if (allowAllInterfaces) InetSocketAddress(port)
            else InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port)
    }
}
