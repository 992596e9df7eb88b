/*
 * Which way of restarting the helper a screen can offer, as BuiltinShellControl.restart derives it.
 */
package com.pelberio.mika.core.shell

enum class HelperRestart {
    /** Nothing to offer. */
    None,

    /** Reconnect over wireless debugging with the saved pairing. */
    Wireless,

    /** The helper was started over USB and stopped: run the USB command again. */
    UsbCommand,
}
