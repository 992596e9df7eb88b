/*
 * The things the phone services may fix on their own once the user consents: turning wireless
 * debugging back on, and bringing back the accessibility service after it was stopped.
 */
package com.pelberio.mika.core.shell

enum class RecoveryCapability {
    /** Turn wireless debugging on again (needs WRITE_SECURE_SETTINGS and Wi-Fi). */
    AutoWirelessDebugging,

    /** Re-enable Mika's accessibility service through the helper. */
    Accessibility,
}
