/*
 * Exposes the built-in shell's status and pairing-discovery flows and the actions that drive them.
 * The derived properties read the current status on every access, so they are never cached.
 */
package com.pelberio.mika.core.shell

import kotlinx.coroutines.flow.StateFlow

interface BuiltinShellControl {
    val status: StateFlow<BuiltinShellStatus>
    val pairingDiscovery: StateFlow<PairingDiscovery>

    /**
     * Any status other than NotPaired, including failures and Connecting, counts as paired.
     */
    val paired: Boolean get() = status.value != BuiltinShellStatus.NotPaired

    // Whether the helper can be started through root; off unless an implementation says otherwise.
    val rootStart: Boolean get() = false

    /**
     * Which restart the screen can offer, read from the status flow: the USB command after the
     * USB-started helper stopped, wireless re-pairing while paired, otherwise none.
     */
    val restart: HelperRestart
        get() = when {
            status.value == BuiltinShellStatus.Failed(BuiltinShellFailure.UsbHelperStopped) ->
                HelperRestart.UsbCommand
            paired -> HelperRestart.Wireless
            else -> HelperRestart.None
        }

    fun startDiscovery()
    fun stopDiscovery()
    suspend fun startPairing(code: String, port: Int? = null)
    suspend fun retry()
    suspend fun unpair()
}
