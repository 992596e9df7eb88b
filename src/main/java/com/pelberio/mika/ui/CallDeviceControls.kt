/*
 * The device rows' inputs as rememberCallDeviceControls builds them: the latest readiness
 * snapshot, the string resources for the phone and notification actions, and the actions
 * themselves (ask or open settings for phone access and notifications, open the calls channel and
 * the battery settings).
 */
package com.pelberio.mika.ui

import androidx.annotation.StringRes

internal class CallDeviceControls(
    val readiness: CallDeviceReadiness,
    @StringRes val phoneActionLabel: Int,
    @StringRes val notificationActionLabel: Int,
    val phoneAction: () -> Unit,
    val notificationAction: () -> Unit,
    val callChannelAction: () -> Unit,
    val batteryAction: () -> Unit
)
