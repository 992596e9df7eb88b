/*
 * Keeps computer access in line with the user's settings across three surfaces: a local HTTP
 * listener, a USB helper script with its connection descriptor, and a relay client. Public setters
 * write a setting and then call apply, which starts or stops the foreground McpService and leaves
 * the actual reconciling to sync. The host and hostListen fields are shared state, and sync,
 * stopServer and stopListener change them under the instance lock. One RemoteEndpoints instance
 * serves both the listener and the relay, and every outcome is published through the state flow.
 */
package com.pelberio.mika.mcp

import android.content.Context
import android.content.Intent
import android.util.Log
import com.pelberio.mika.BuildConfig
import com.pelberio.mika.MikaApp
import com.pelberio.mika.companion.CompanionBindClient
import com.pelberio.mika.core.calls.PhoneCallPort
import com.pelberio.mika.core.mcp.McpUsb
import com.pelberio.mika.core.remote.RelayClient
import com.pelberio.mika.core.remote.RelayGateway
import com.pelberio.mika.core.remote.RelayState
import com.pelberio.mika.core.remote.RemoteAccess
import com.pelberio.mika.core.remote.RemoteActivity
import com.pelberio.mika.core.remote.RemoteEndpoints
import com.pelberio.mika.core.remote.RemoteHistory
import com.pelberio.mika.core.remote.RemoteHost
import com.pelberio.mika.core.remote.RemoteTasks
import com.pelberio.mika.core.remote.RunExportSource
import com.pelberio.mika.core.shell.HelperHandoff
import com.pelberio.mika.device.AndroidDeviceAccess
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.McpSettings
import com.pelberio.mika.settings.McpUsbSettings
import com.pelberio.mika.settings.RelaySettings
import com.pelberio.mika.task.RemoteRunExport
import com.pelberio.mika.task.RemoteTaskHub
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns computer access: the network server, the USB helper script and the relay connection.
 *
 * There is never more than one listener: whenever the wanted listening mode or port changes,
 * the current listener is stopped before a new one is started.
 *
 * Decisions live in [McpModes] and the helper script in [McpUsb].
 */
class McpRuntime(
    private val context: Context,
    val settings: McpSettings,
    val usb: McpUsbSettings,
    private val tasks: RemoteTasks,
    val device: AndroidDeviceAccess,
    val relaySettings: RelaySettings,
    private val history: RemoteHistory? = null,
    calls: PhoneCallPort? = null,
) {
    /**
     * Written by apply, ensureRunning, sync, startServer and stopListener.
     */
    private val _state = MutableStateFlow<McpServerState>(McpServerState.Off)
    val state: StateFlow<McpServerState> = _state.asStateFlow()

    /**
     * Non-null only after a successful start, and cleared only by stopListener. It is written
     * under the class lock.
     */
    @Volatile private var host: RemoteHost? = null
    /** The listening mode actually held (set only once a bind succeeds); [McpModes.Listen.Off]
     *  while no listener is up. [sync] compares against it to learn whether the wanted mode
     *  changed. Read and written only under the class lock. */
    private var hostListen: McpModes.Listen = McpModes.Listen.Off
    // Run history is exported only when the task source is the app's task hub.
    private val records: RunExportSource? =
        (tasks as? RemoteTaskHub)?.let { RemoteRunExport(it) { RunStore(context) } }
    /**
     * The application context must be a MikaApp, or this cast throws while the runtime is being
     * built.
     */
    private val remoteAgentHost = RemoteAgentMcpHost(context.applicationContext as MikaApp)
    /**
     * The local listener (through RemoteHost) and relay requests both go through this single
     * instance, so activity covers both surfaces.
     */
    private val endpoints = RemoteEndpoints(
        tasks,
        BuildConfig.VERSION_NAME,
        device = device.access,
        history = history,
        records = records,
        calls = calls,
        remoteAgentTools = remoteAgentHost::catalog,
    )
    /**
     * Relay requests are checked against the same token as the local listener. The token is read
     * per request and only while the relay is enabled, so disabling the relay denies new requests.
     */
    private val relayAccess = RemoteAccess({ if (relaySettings.config.value.enabled) settings.token() else null })
    /**
     * relayAccess checks each relay request before endpoints handle it. The relay's device-access
     * flag is read per request, so toggling it takes effect without a reconnect.
     */
    private val relay = RelayClient(
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
        { request -> relayAccess.handle(request) { inner -> endpoints.handle(inner, relaySettings.config.value.deviceAccess, false) } },
    )
    /**
     * The callback asks the relay client to reconnect.
     */
    private val relayNetwork = RelayNetwork(context) { relay.reconnect() }

    val relayState: StateFlow<RelayState>
        get() = relay.state
    /**
     * Either surface keeps the service wanted. For example, with listening Off but the relay
     * enabled, active is true.
     */
    private val active get() = listen() != McpModes.Listen.Off || relaySettings.config.value.enabled
    /**
     * Returns an empty RemoteActivity while nothing is active, so old counts are not reported.
     */
    val activity: RemoteActivity
        get() = if (active) endpoints.activity.value else RemoteActivity()

    /** Status of the remote agent session held for the connected computer. */
    val remoteAgentStatus: StateFlow<RemoteAgentSessionStatus>
        get() = remoteAgentHost.status

    /** Ends the remote agent session of [owner]; see [RemoteAgentMcpHost.resetSession]. */
    fun resetRemoteAgentSession(owner: String = "relay") {
        remoteAgentHost.resetSession(owner)
    }

    /**
     * Device access is switched on before the relay is enabled, and enabling the relay calls
     * apply.
     */
    suspend fun pairCompanionBind(bindToken: String) {
        // An existing pairing is retired before the new one is claimed and stored.
        // A hub that no longer takes the old token (revoked, unreachable) must not block the new pairing.
        if (relaySettings.config.value.paired) {
            try { unpairRelay() } catch (e: java.io.IOException) { Log.w(TAG, "old pairing not revoked", e) }
        }
        relaySettings.save(CompanionBindClient().bindRelayPairing(bindToken, relaySettings.bindUrl()))
        setRelayDeviceAccess(true)
        setRelayEnabled(true)
    }

    /**
     * Throws IllegalStateException while a pairing is stored, so a second gateway cannot be paired
     * over the first.
     */
    suspend fun pairRelay(gateway: String, code: String) {
        check(!relaySettings.config.value.paired) { "Unpair the previous gateway first" }
        val client = RelayGateway(RelayGateway.parse(gateway), RelayGateway.http())
        val pairing = client.pair(code)
        try { relaySettings.save(pairing) }
        catch (e: Exception) {
            // Don't leave the gateway paired without a local record; the cleanup runs even if
            // the caller is cancelled.
            withContext(NonCancellable) { runCatching { client.unpair(pairing.deviceToken) } }
            throw e
        }
    }

    fun setRelayDeviceAccess(on: Boolean) {
        relaySettings.setDeviceAccess(on)
    }

    /**
     * When turning off, the worker stops before the write, and the finally block still runs apply
     * if the write throws. When turning on, apply runs only after a successful write.
     */
    fun setRelayEnabled(on: Boolean) {
        // The socket stops before the preference is written.
        if (!on) { relayNetwork.stop(); relay.stop() }
        try {
            relaySettings.setEnabled(on)
        } finally {
            if (!on) apply()
        }
        if (on) apply()
    }

    /**
     * Disabling runs first, so no socket is using the token while it is revoked. If the gateway
     * call throws, clear is skipped and the local pairing stays.
     */
    suspend fun unpairRelay() {
        setRelayEnabled(false)
        relaySettings.pairing()?.let {
            RelayGateway(RelayGateway.parse(it.gateway), RelayGateway.http()).unpair(it.deviceToken)
        }
        relaySettings.clear()
    }

    /**
     * Derived from the network-enabled and USB-enabled settings together.
     */
    fun listen(): McpModes.Listen = McpModes.listen(settings.enabled.value, usb.enabled.value)

    fun setEnabled(on: Boolean) { settings.setEnabled(on); apply() }

    fun setUsbEnabled(on: Boolean) {
        if (on) usb.enable() else usb.disable()
        apply()
    }

    /**
     * The script embeds the port, so it is rewritten first. sync then sees that boundPort differs
     * from settings.port and restarts the listener.
     */
    fun setPort(port: Int) {
        settings.setPort(port)
        writeUsbScript()
        apply()
    }

    /**
     * Only starts or stops the service. Reconciling happens in sync.
     */
    private fun apply() {
        if (active) {
            ensureRunning()
        } else {
            context.stopService(Intent(context, McpService::class.java))
            _state.value = McpServerState.Off
        }
    }

    /**
     * Does nothing while inactive or after quit was requested. If starting the service throws, the
     * error is logged and published as Failed, using its message or else its class name.
     */
    fun ensureRunning() {
        if (!active || FeatureFlags.get(context).quitRequested()) return
        runCatching { context.startForegroundService(Intent(context, McpService::class.java)) }
            .exceptionOrNull()?.let {
                Log.w(TAG, "could not start computer access service", it)
                _state.value = McpServerState.Failed(it.message ?: it::class.simpleName.orEmpty())
            }
    }

    /** Brings the listener, the USB descriptor and the relay in line with the settings.
     *  Returns whether any surface is up. */
    @Synchronized
    internal fun sync(): Boolean {
        // Nothing is started again once quit was requested.
        if (FeatureFlags.get(context).quitRequested()) return false
        // Wanted mode, current host and port are compared to choose between reuse and restart.
        val wanted = listen()
        // For example, a host bound to 8080 in the wanted mode with settings.port now 8081 gives
        // reuse false, so the old listener stops and a new one starts on 8081.
        val reuse = host != null && hostListen == wanted && host!!.boundPort == settings.port
        if (host != null && !reuse) stopListener()
        if (wanted == McpModes.Listen.Off) _state.value = McpServerState.Off
        // A reused host counts as up without a new start. A failed start leaves listenerUp false.
        val listenerUp = wanted != McpModes.Listen.Off && (host != null || startServer(wanted))
        // The descriptor carries the port actually bound. A write failure is only logged, and in
        // every other case the descriptor is withdrawn.
        if (listenerUp && usb.enabled.value) runCatching { usb.publish(host!!.boundPort) }
            .onFailure { Log.w(TAG, "cannot write USB connection info", it) }
        else usb.unpublish()
        val relayOn = relaySettings.config.value.enabled
        if (relayOn) {
            // No pairing material means no worker and no persisted enabled bit.
            relaySettings.pairing()?.let { relayNetwork.start(); relay.start(it) }
                ?: run { relayNetwork.stop(); relay.stop(); relaySettings.setEnabled(false) }
        } else { relayNetwork.stop(); relay.stop() }
        // The relay counts only if it was wanted and was not switched off above for lack of a
        // pairing.
        return listenerUp || relayOn && relaySettings.config.value.enabled
    }

    /**
     * Binds to any interface only for PrivateNetworks.
     */
    private fun startServer(want: McpModes.Listen): Boolean {
        val anyIfc = want == McpModes.Listen.PrivateNetworks
        val h = RemoteHost(
            tasks = tasks,
            // Read per request, so access that was switched off is not granted afterwards.
            token = { if (settings.enabled.value) settings.token() else "" },
            port = settings.port,
            allowAllInterfaces = anyIfc,
            serverVersion = BuildConfig.VERSION_NAME,
            // Logged only.
            onError = { Log.w(TAG, "computer access server error", it) },
            loopbackToken = { usb.connectionInfo().orEmpty() },
            device = device.access,
            endpoints = endpoints,
        )
        // host and hostListen are set only after start succeeds, so a failed bind leaves no host
        // and a Failed state.
        return try {
            h.start()
            host = h
            hostListen = want
            _state.value = McpServerState.Listening(h.boundPort)
            true
        } catch (e: Exception) {
            Log.w(TAG, "could not listen on port ${settings.port}", e)
            _state.value = McpServerState.Failed(e.message ?: e::class.simpleName.orEmpty())
            false
        }
    }

    /**
     * Stops both the relay and the listener without changing any setting. The expression evaluates
     * to Unit.
     */
    @Synchronized
    internal fun stopServer() = Unit.also { relayNetwork.stop(); relay.stop(); stopListener() }

    /**
     * Safe to call with no host, and afterwards both fields report "no listener".
     */
    private fun stopListener() {
        host?.stop()
        host = null
        // Clear the held mode with the socket so the next [sync] sees "no listener".
        hostListen = McpModes.Listen.Off
        if (_state.value is McpServerState.Listening) _state.value = McpServerState.Off
        // A Failed state is left as it is.
    }

    /** Rewritten only when the content changes, and atomically: the new script is written to a
     *  temporary file and renamed over the old one. */
    fun writeUsbScript() {
        // Without external storage no script is written and nothing fails.
        val dir = context.getExternalFilesDir(null) ?: return
        val helper = File(dir, "connect-computer.sh")
        // The helper's own path uses the short form produced by [HelperHandoff].
        val text = McpUsb.script(
            scriptPath = shortPath(helper.absolutePath),
            connectNowPath = File(dir, "usb-start.sh").absolutePath,
            descriptorPath = File(dir, "mcp-usb.json").absolutePath,
            service = "${context.packageName}/${McpService::class.java.name}",
            startAction = "com.pelberio.mika.mcp.USB_ON",
            stopAction = "com.pelberio.mika.mcp.USB_OFF",
            port = settings.port,
        )
        // A missing or unreadable file reads as null, which never equals the text, so it is
        // rewritten.
        if (runCatching { helper.readText() }.getOrNull() == text) return
        val tmp = File(dir, "${helper.name}.tmp")
        tmp.writeText(text)
        // The temporary file sits in the same directory, so the rename stays on one filesystem.
        if (!tmp.renameTo(helper)) {
            // Some providers will not rename over an existing file.
            helper.delete()
            // Throws IllegalStateException if the second rename also fails, leaving the old helper
            // deleted and the temporary file in place.
            check(tmp.renameTo(helper)) { "rename failed" }
        }
    }

    /** The command to paste on the computer. */
    fun usbCommand(): String {
        // Falls back to the usual external files path when the directory is unavailable, so a
        // command can always be shown.
        val dir = context.getExternalFilesDir(null)
        val script = if (dir != null) File(dir, "connect-computer.sh").absolutePath
        else "/storage/emulated/0/Android/data/${context.packageName}/files/connect-computer.sh"
        return "adb shell sh ${shortPath(script)}"
    }

    /**
     * The listener and relay read the token per request, so the new token applies from the next
     * request.
     */
    fun regenerateToken(): String = settings.regenerate()

    companion object {
        private const val TAG = "MikaMcp"

        /** The script path as [HelperHandoff] writes it into its command, without the command. */
        private fun shortPath(path: String): String = HelperHandoff.usbCommand(path).removePrefix("adb shell sh ")

        /**
         * This phone's private-network IPv4 addresses, for "where is it listening".
         *
         * Interfaces that are down or loopback, and loopback, link-local or non-private
         * addresses are left out. Any failure yields an empty list.
         */
        fun addresses(): List<String> = runCatching {
            // A failure on a single interface drops only that interface, while a failure of the
            // whole enumeration yields an empty list.
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress && RemoteAccess.privateAddress(it) }
                .mapNotNull { it.hostAddress }
                .distinct()
        }.getOrDefault(emptyList())

        // Always plain http, with the /mcp path.
        fun url(address: String, port: Int) = "http://$address:$port/mcp"

        /** The snippet for clients that configure by hand. */
        fun clientConfig(url: String, token: String): String = """
            {
              "mcpServers": {
                "mika": {
                  "type": "http",
                  "url": "$url",
                  "headers": { "Authorization": "Bearer $token" }
                }
              }
            }
        """.trimIndent()
    }
}
