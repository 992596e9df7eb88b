/*
 * The process-wide state of the sandbox: its status as a flow, the user's network switch (kept in
 * SharedPreferences) and, when the device cannot cut a command off the network, the reason why.
 * launchStdio starts a stdio MCP server in the sandbox.
 */
package com.pelberio.mika.cap.sandbox

import android.content.Context
import com.pelberio.mika.core.cap.mcp.McpConnection
import com.pelberio.mika.core.cap.mcp.McpStdioLauncher
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SandboxState(context: Context) {
    private val app = context.applicationContext
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _status = MutableStateFlow<SandboxStatus>(SandboxStatus.NotInstalled)
    val status: StateFlow<SandboxStatus> = _status.asStateFlow()

    /** Why network isolation is unavailable on this device; null when it works or is unknown. */
    @Volatile
    var isolationIssue: String? = null

    /** The user's network switch; a ready status follows it at once. */
    var networkAllowed: Boolean
        get() = prefs.getBoolean(KEY_NETWORK, false)
        set(value) {
            prefs.edit().putBoolean(KEY_NETWORK, value).apply()
            _status.update { if (it is SandboxStatus.Ready) SandboxStatus.Ready(value) else it }
        }

    /** Starts [spec]'s command in a sandbox workspace of the server's own and connects to it. */
    suspend fun launchStdio(spec: McpStdioLauncher.Spec): McpConnection =
        McpStdioLauncher.over(
            spec,
            AndroidSandbox(app, this).openProcess("mcp-${spec.id}", listOf("/bin/sh", "-c", spec.command), null),
        )

    internal fun set(status: SandboxStatus) {
        _status.value = status
    }

    companion object {
        private const val PREFS = "sandbox"
        private const val KEY_NETWORK = "network"

        fun get(context: Context): SandboxState =
            (context.applicationContext as SandboxOwner).sandboxState
    }
}
