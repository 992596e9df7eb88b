/*
 * The steps of the phone setup guide for the built-in shell, in the order the guide shows them.
 */
package com.pelberio.mika.core.shell

enum class SetupStep {
    DeveloperOptions,
    UsbDebugging,
    Accessibility,
    WirelessDebugging,
    PairingCode,
    Connect,
}
