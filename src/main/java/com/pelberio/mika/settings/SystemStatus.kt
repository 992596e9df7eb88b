/*
 * One snapshot of the device and app conditions the settings and chat screens depend on, as
 * SystemStatusMonitor reads them: Android version, the built-in shell, the accessibility service,
 * notification permission and channel importance, the developer switches used by pairing, and
 * whether restricted settings still block the accessibility toggle.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.shell.PairingNotifyIssue

data class SystemStatus(
    val sdkInt: Int,
    val builtinShell: BuiltinShellStatus,
    val accessibility: AccessibilityState,
    /** The device has not been unlocked since boot, so credential-protected storage is closed. */
    val userLocked: Boolean,
    val notificationsAllowed: Boolean,
    /** The task attention / result channels exist but sit below IMPORTANCE_HIGH. */
    val attentionLowered: Boolean,
    val resultLowered: Boolean,
    /** What keeps the pairing notification from showing, or null when it can show. */
    val pairingChannel: PairingNotifyIssue?,
    /** Channel importance as the system reports it; null when the channel does not exist. */
    val attentionImportance: Int?,
    val resultImportance: Int?,
    val progressImportance: Int?,
    val developerOptions: Boolean,
    val wirelessDebugging: Boolean,
    val wirelessDebuggingMissing: Boolean,
    val developerOptionsPageMissing: Boolean,
    val usbDebugging: Boolean,
    val restrictedSettings: Boolean,
    val restart: HelperRestart,
    val rootStart: Boolean,
)
