/*
 * Lists every failure the built-in shell can report. Each value carries the fix to offer and
 * whether it belongs to the pairing step, so a screen can read defaultFix straight off the value
 * instead of switching over cases.
 */
package com.pelberio.mika.core.shell

/**
 * The fixed ways a pairing attempt or the helper can fail. Each names the action that fixes it
 * and whether it happens during pairing.
 */
enum class BuiltinShellFailure(val defaultFix: BuiltinShellFix, val duringPairing: Boolean) {
    // Pairing attempts.
    WrongCode(BuiltinShellFix.RePair, duringPairing = true),
    PairingWindowClosed(BuiltinShellFix.RePair, duringPairing = true),

    // Wireless startup.
    NoWifi(BuiltinShellFix.OpenWifi, duringPairing = false),
    WifiNotAllowed(BuiltinShellFix.OpenWirelessDebugging, duringPairing = false),
    ConnectFailed(BuiltinShellFix.Retry, duringPairing = false),
    NotLocal(BuiltinShellFix.Retry, duringPairing = false),

    // Saved authorization.
    AuthorizationRevoked(BuiltinShellFix.RePair, duringPairing = false),
    KeyUnreadable(BuiltinShellFix.RePair, duringPairing = false),

    // The helper itself.
    HelperStartFailed(BuiltinShellFix.Retry, duringPairing = false),
    /**
     * This is the only failure whose fix is RunUsbCommand. BuiltinShellControl.restart maps
     * exactly this failure to the USB command.
     */
    UsbHelperStopped(BuiltinShellFix.RunUsbCommand, duringPairing = false),

    // Root startup.
    RootDenied(BuiltinShellFix.Retry, duringPairing = false),
    RootNoAnswer(BuiltinShellFix.Retry, duringPairing = false),
    RootUnavailable(BuiltinShellFix.RePair, duringPairing = false),
    RootNoShellUid(BuiltinShellFix.RePair, duringPairing = false),

    /**
     * Catch-all for unclassified failures; it offers a plain retry.
     */
    Unknown(BuiltinShellFix.Retry, duringPairing = false),
}
