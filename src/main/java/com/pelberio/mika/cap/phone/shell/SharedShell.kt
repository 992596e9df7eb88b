/*
 * Hands out holds on the one helper shell that task runs share. Acquiring asks the shell manager
 * to start the helper when none runs; reconnect drops a helper whose binder died so the next
 * start brings a fresh one.
 */
package com.pelberio.mika.cap.phone.shell

class SharedShell(
    private val hub: HelperHub,
    private val need: () -> Unit,
) {
    fun acquire(): ShellBinding {
        if (hub.shell.value == null) need()
        return ShellBinding(hub.shell)
    }

    suspend fun reconnect() {
        hub.dropIfDead()
    }
}
