/*
 * The fixed actions a screen can offer for a built-in shell failure; each BuiltinShellFailure names
 * one of them as its defaultFix.
 */
package com.pelberio.mika.core.shell

/** What the user can do about a failure. */
enum class BuiltinShellFix {
    /** Try the connection or helper start again. */
    Retry,

    /** Forget the authorization and pair again with a fresh code. */
    RePair,

    /** Open the Wi-Fi settings. */
    OpenWifi,

    /** Open the wireless debugging settings. */
    OpenWirelessDebugging,

    /** Run the USB start command from a computer. */
    RunUsbCommand,
}
