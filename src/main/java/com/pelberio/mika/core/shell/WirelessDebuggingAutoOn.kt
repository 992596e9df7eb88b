/*
 * Turns wireless debugging on by itself when the setting is off, but only when the user
 * consented, the app holds WRITE_SECURE_SETTINGS and Wi-Fi is connected (the setting cannot stay
 * on without Wi-Fi). Each hook is read at the moment of the attempt.
 */
package com.pelberio.mika.core.shell

class WirelessDebuggingAutoOn(
    private val consented: () -> Boolean,
    private val canWriteSettings: () -> Boolean,
    private val wifiConnected: () -> Boolean,
    private val turnOn: () -> Unit,
) {
    /** Whether an attempt would be made now. */
    fun allowed(): Boolean = consented() && canWriteSettings() && wifiConnected()

    /** Turns the setting on when allowed; true when it was asked to turn on. */
    fun tryTurnOn(): Boolean {
        if (!allowed()) return false
        return runCatching { turnOn() }.isSuccess
    }
}
