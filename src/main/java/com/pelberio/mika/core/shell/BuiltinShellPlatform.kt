/*
 * Abstracts the device operations the built-in shell needs: Wi-Fi and debugging checks,
 * pairing-port lookup and pairing, starting and stopping the helper, and the stored paired and
 * USB-started flags. All root members have defaults that report no root, so an implementation
 * without root overrides only the rest.
 */
package com.pelberio.mika.core.shell

interface BuiltinShellPlatform {
    fun wifiConnected(): Boolean

    // Null when the setting cannot be queried.
    fun wirelessDebugging(): Boolean?

    /** Finds the system pairing service port within [timeoutMs]. Null when none was found. */
    suspend fun findPairingPort(timeoutMs: Long): Int?

    /** Pairs with the pairing service at [port] using the six-digit [code]. */
    fun pair(port: Int, code: String)

    /** Starts the helper over saved wireless authorization. */
    suspend fun launchHelper()

    fun stopHelper()

    /** Whether this device has an authorization record. */
    fun paired(): Boolean

    /** Whether a USB computer start is on record. */
    fun usbStarted(): Boolean

    fun setUsbStarted(on: Boolean)

    fun setPaired(paired: Boolean)

    /** Asks for a root start; false by default. */
    fun requestRootStart(): Boolean = false

    /** How a root start is set up; [RootStart.Off] by default. */
    fun rootStart(): RootStart = RootStart.Off

    /** Starts the helper through root and returns su's answer, or null when there is none. */
    suspend fun launchHelperAsRoot(): SuAnswer? = null

    /** Records the answer from a root start. */
    fun setRootAnswer(answer: SuAnswer) {}

    /** Forgets the paired ADB device. */
    fun forget()
}
