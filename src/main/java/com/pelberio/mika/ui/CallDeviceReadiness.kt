/*
 * Works out whether the device is ready for calls and draws the settings rows that report it. It
 * checks which phone permissions are missing, what blocks notifications and how battery
 * optimisation treats the app. rememberCallDeviceControls keeps a snapshot from
 * readCallDeviceReadiness and re-reads it on every resume and after each permission result,
 * through refreshCallDeviceReadiness, which also refreshes the call runtime. Two saved flags
 * record a refused system prompt, so the next tap opens a settings screen instead of prompting
 * again. The row composables take the resulting controls and show an action only when they are
 * enabled and something needs attention.
 */
package com.pelberio.mika.ui

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pelberio.mika.R
import com.pelberio.mika.calls.CallConfig
import com.pelberio.mika.calls.CallRuntime
import com.pelberio.mika.calls.CallRuntimeState
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaSpace
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Requested together. readCallDeviceReadiness keeps only the ones not yet granted, in this order,
 * so the launcher asks just for those.
 */
private val phonePermissions = listOf(
    Manifest.permission.READ_PHONE_STATE,
    Manifest.permission.CALL_PHONE
)

/**
 * Builds the controls for the device rows and keeps them current. Labels come from the snapshot
 * and the denial flags on each recomposition. The actions re-read readiness when tapped rather
 * than trusting the snapshot, so a change made since the last resume still takes the right path.
 * onSettingsError runs only when no candidate settings screen could be started.
 */
@Composable
internal fun rememberCallDeviceControls(
    runtime: CallRuntime,
    onSettingsError: () -> Unit
): CallDeviceControls {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()

    // Keyed on context, so a new context starts from a fresh read. The first read happens
    // synchronously during the first composition.
    val snapshot = remember(context) { mutableStateOf(readCallDeviceReadiness(context)) }
    // Set after a refused request, so the next tap opens the settings screen instead.
    val phoneSystemDenied = rememberSaveable { mutableStateOf(false) }
    // Saved across recreation like the phone flag. Only refreshCallDeviceReadiness clears it, once
    // the permission no longer blocks.
    val notificationSystemDenied = rememberSaveable { mutableStateOf(false) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Refresh first so the snapshot holds the result. If the user denies CALL_PHONE,
        // phoneAllowed stays false, the flag becomes true and the label switches to opening app
        // settings. If everything was granted, both steps leave the flag false.
        refreshCallDeviceReadiness(context, scope, snapshot, phoneSystemDenied, notificationSystemDenied, runtime)
        phoneSystemDenied.value = !snapshot.value.phoneAllowed
    }
    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        refreshCallDeviceReadiness(context, scope, snapshot, phoneSystemDenied, notificationSystemDenied, runtime)
        // Only a POST_NOTIFICATIONS permission that is still missing counts as refused. If the app
        // switch or a channel is the blocker, the flag stays false.
        notificationSystemDenied.value = snapshot.value.notificationBlock == CallNotificationBlock.Permission
    }

    // Re-reads readiness each time the screen resumes, for example after the user comes back from
    // a settings screen. The observer is removed on dispose or when lifecycle, context or runtime
    // change.
    DisposableEffect(lifecycle, context, runtime) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                refreshCallDeviceReadiness(context, scope, snapshot, phoneSystemDenied, notificationSystemDenied, runtime)
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Opening the app details screen is the last fallback for every settings action below.
    val appDetails = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null)
    )
    val appNotifications = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
        Settings.EXTRA_APP_PACKAGE,
        context.packageName
    )

    val configured = snapshot.value
    // Prompts only while the permission is missing and has not been refused. Otherwise the label
    // points to notification settings.
    val requestsNotificationPermission =
        configured.notificationBlock == CallNotificationBlock.Permission &&
            !notificationSystemDenied.value
    val phoneActionLabel = if (phoneSystemDenied.value) {
        R.string.calls_device_open_app_settings
    } else {
        R.string.calls_device_allow_phone
    }
    val notificationActionLabel = if (requestsNotificationPermission) {
        R.string.calls_device_allow_notifications
    } else {
        R.string.calls_notification_settings
    }
    // If nothing is missing the snapshot was stale, so tapping only refreshes it. After a refusal
    // the app details screen opens without any further fallback.
    val phoneAction = {
        val missing = readCallDeviceReadiness(context).missingPhonePermissions
        when {
            missing.isEmpty() -> refreshCallDeviceReadiness(
                context,
                scope,
                snapshot,
                phoneSystemDenied,
                notificationSystemDenied,
                runtime
            )

            phoneSystemDenied.value -> openCallDeviceSettings(context, onSettingsError, appDetails)
            else -> permissionLauncher.launch(missing.toTypedArray())
        }
    }
    val notificationAction = {
        when (val block = readCallDeviceReadiness(context).notificationBlock) {
            CallNotificationBlock.CallChannel,
            CallNotificationBlock.StandbyChannel -> openCallDeviceSettings(
                context,
                onSettingsError,
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, checkNotNull(notificationSettingsChannel(block))),
                appNotifications,
                appDetails
            )

            CallNotificationBlock.Permission -> if (notificationSystemDenied.value) {
                openCallDeviceSettings(context, onSettingsError, appNotifications, appDetails)
            } else {
                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }

            CallNotificationBlock.App,
            CallNotificationBlock.Unknown -> openCallDeviceSettings(
                context,
                onSettingsError,
                appNotifications,
                appDetails
            )

            // Nothing blocks any more, so refreshing lets the row drop its action.
            CallNotificationBlock.None -> refreshCallDeviceReadiness(
                context,
                scope,
                snapshot,
                phoneSystemDenied,
                notificationSystemDenied,
                runtime
            )
        }
    }
    // Always targets the calls channel, whatever the current block is. If that fails it falls back
    // to the app notification screen and then to app details.
    val callChannelAction = {
        openCallDeviceSettings(
            context,
            onSettingsError,
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(
                    Settings.EXTRA_CHANNEL_ID,
                    "mika_ai_calls"
                ),
            appNotifications,
            appDetails
        )
    }
    // Opens the battery optimisation list, with app details as the fallback.
    val batterySettingsAction = {
        openCallDeviceSettings(
            context,
            onSettingsError,
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            appDetails
        )
    }

    return CallDeviceControls(
        readiness = configured,
        phoneActionLabel = phoneActionLabel,
        notificationActionLabel = notificationActionLabel,
        phoneAction = phoneAction,
        notificationAction = notificationAction,
        callChannelAction = callChannelAction,
        batteryAction = batterySettingsAction
    )
}

/**
 * Gives the id of the channel whose settings screen clears the given block. These are the same ids
 * that readCallDeviceReadiness inspects. Every other block returns null.
 */
fun notificationSettingsChannel(block: CallNotificationBlock): String? = when (block) {
    CallNotificationBlock.CallChannel -> "mika_ai_calls"
    CallNotificationBlock.StandbyChannel -> "mika_call_standby"
    else -> null
}

// Tries each screen in order and reports an error only if none could be opened.
private fun openCallDeviceSettings(
    context: Context,
    onSettingsError: () -> Unit,
    vararg candidates: Intent
) {
    var opened = false
    // ActivityNotFoundException and SecurityException move on to the next candidate. Any other
    // exception escapes. Example: a device without the channel screen falls through to app
    // notification settings.
    for (candidate in candidates) {
        try {
            context.startActivity(candidate)
            opened = true
            break
        } catch (_: ActivityNotFoundException) {
        } catch (_: SecurityException) {
        }
    }
    if (!opened) {
        onSettingsError()
    }
}

private fun refreshCallDeviceReadiness(
    context: Context,
    scope: CoroutineScope,
    snapshot: MutableState<CallDeviceReadiness>,
    phoneSystemDenied: MutableState<Boolean>,
    notificationSystemDenied: MutableState<Boolean>,
    runtime: CallRuntime
) {
    // The snapshot is replaced before the flags are checked, so clearing uses the new state. The
    // flags are only ever cleared here, never set, so a refusal stays recorded until the
    // permission is granted, for instance in system settings.
    snapshot.value = readCallDeviceReadiness(context)
    if (snapshot.value.phoneAllowed) {
        phoneSystemDenied.value = false
    }
    if (snapshot.value.notificationBlock != CallNotificationBlock.Permission) {
        notificationSystemDenied.value = false
    }
    // Runs in the composition's coroutine scope, so a refresh still pending is cancelled when the
    // composable leaves.
    scope.launch { runtime.refresh() }
}

private fun readCallDeviceReadiness(context: Context): CallDeviceReadiness {
    val missingPhonePermissions = phonePermissions
        .filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    // The first matching check wins, so only one block is reported. Example: on API 33+ with the
    // permission missing and a channel switched off, Permission is reported, and the channel block
    // appears on the next read after granting. A channel that does not exist has null importance,
    // so it does not count as blocked. Any exception gives Unknown.
    val notificationBlock = runCatching {
        val manager = context.getSystemService(NotificationManager::class.java)
        when {
            manager == null -> CallNotificationBlock.Unknown
            // The POST_NOTIFICATIONS runtime permission exists only from API 33, so below that
            // this check is skipped.
            Build.VERSION.SDK_INT >= 33 &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED -> CallNotificationBlock.Permission
            !manager.areNotificationsEnabled() -> CallNotificationBlock.App
            manager.getNotificationChannel("mika_ai_calls")
                ?.importance == NotificationManager.IMPORTANCE_NONE -> CallNotificationBlock.CallChannel
            manager.getNotificationChannel("mika_call_standby")
                ?.importance == NotificationManager.IMPORTANCE_NONE -> CallNotificationBlock.StandbyChannel
            else -> CallNotificationBlock.None
        }
    }.getOrDefault(CallNotificationBlock.Unknown)

    // Background restriction is checked first and beats an optimisation exemption. A null
    // ActivityManager skips that check, because null == true is false. A thrown exception gives
    // Unknown.
    val batteryPolicy = runCatching {
        val activityManager = context.getSystemService(ActivityManager::class.java)
        val powerManager = context.getSystemService(PowerManager::class.java)
        when {
            activityManager?.isBackgroundRestricted == true -> CallBatteryPolicy.Restricted
            powerManager == null -> CallBatteryPolicy.Unknown
            powerManager.isIgnoringBatteryOptimizations(context.packageName) ->
                CallBatteryPolicy.Unrestricted
            else -> CallBatteryPolicy.Managed
        }
    }.getOrDefault(CallBatteryPolicy.Unknown)

    return CallDeviceReadiness(
        missingPhonePermissions = missingPhonePermissions,
        notificationBlock = notificationBlock,
        batteryPolicy = batteryPolicy
    )
}

/**
 * Draws the phone, notification and helper rows. A row's action is null unless the row is enabled
 * and needs attention. A null action means no click, no trailing text and no chevron. The helper
 * row stays clickable whenever it is enabled.
 */
@Composable
internal fun CallPermissionRows(
    device: CallDeviceControls,
    helperConnected: Boolean,
    enabled: Boolean,
    onHelperSetup: () -> Unit
) {
    val readiness = device.readiness
    val phoneGranted = readiness.phoneAllowed
    // Null when disabled or already granted, which turns off the click, the label and the chevron
    // together.
    val phoneAction = device.phoneAction.takeIf { enabled && !phoneGranted }
    ListRow(
        icon = MikaIcons.phone,
        primary = stringResource(R.string.calls_device_phone_permissions),
        secondary = if (phoneGranted) {
            stringResource(R.string.calls_device_permission_granted)
        } else {
            stringResource(R.string.calls_device_phone_permissions_note)
        },
        iconTint = if (phoneGranted) TileTone.Ok else TileTone.Warn,
        trailingText = phoneAction?.let { stringResource(device.phoneActionLabel) },
        trailingTint = MikaTheme.colors.accent,
        onClick = phoneAction,
        trailing = { if (phoneAction != null) RowChevron() }
    )

    // The row offers its action whenever readiness says standby notifications are not allowed. The
    // block only chooses the explanatory text.
    val notificationAction = device.notificationAction.takeIf {
        enabled && !readiness.standbyNotificationsAllowed
    }
    val notificationTextRes = when (readiness.notificationBlock) {
        CallNotificationBlock.CallChannel -> R.string.calls_device_notifications_calls_off
        CallNotificationBlock.StandbyChannel -> R.string.calls_device_notifications_standby_off
        CallNotificationBlock.Permission -> R.string.calls_device_notifications_permission_missing
        CallNotificationBlock.App -> R.string.calls_device_notifications_app_off
        CallNotificationBlock.Unknown -> R.string.calls_device_notifications_unknown
        CallNotificationBlock.None -> R.string.calls_device_permission_granted
    }
    ListRow(
        icon = MikaIcons.bell,
        primary = stringResource(R.string.calls_device_notifications),
        secondary = stringResource(notificationTextRes),
        iconTint = if (readiness.standbyNotificationsAllowed) {
            TileTone.Ok
        } else {
            TileTone.Warn
        },
        trailingText = notificationAction?.let {
            stringResource(device.notificationActionLabel)
        },
        trailingTint = MikaTheme.colors.accent,
        onClick = notificationAction,
        trailing = { if (notificationAction != null) RowChevron() }
    )

    // The helper row acts whether or not the helper is connected. Only its label changes between
    // managing and setting up.
    val helperAction = onHelperSetup.takeIf { enabled }
    ListRow(
        icon = MikaIcons.link,
        primary = stringResource(R.string.calls_helper_name),
        secondary = stringResource(
            if (helperConnected) {
                R.string.calls_device_helper_connected
            } else {
                R.string.calls_helper_disconnected
            }
        ),
        iconTint = if (helperConnected) TileTone.Ok else TileTone.Warn,
        trailingText = helperAction?.let {
            stringResource(
                if (helperConnected) {
                    R.string.calls_helper_manage
                } else {
                    R.string.calls_helper_set_up
                }
            )
        },
        trailingTint = MikaTheme.colors.accent,
        onClick = helperAction,
        trailing = { if (helperAction != null) RowChevron() }
    )
}

/**
 * Precedence: auto answer being off overrides any runtime state, and starting is checked before
 * running. Returns a string resource id.
 */
@StringRes
internal fun backgroundStandbyStatus(config: CallConfig, state: CallRuntimeState): Int = when {
    !config.autoAnswer -> R.string.calls_background_auto_off
    state.backgroundStandbyStarting -> R.string.calls_background_starting
    state.backgroundStandbyRunning -> R.string.calls_background_running
    else -> R.string.calls_background_not_running
}

@Composable
internal fun CallBackgroundStandbyRow(
    config: CallConfig,
    state: CallRuntimeState,
    canStart: Boolean,
    onStart: () -> Unit,
    onBlocked: (() -> Unit)? = null
) {
    // No action while standby is starting or running, which avoids starting it twice.
    val busy = state.backgroundStandbyStarting || state.backgroundStandbyRunning
    val enabled = config.autoAnswer && !busy
    // When it cannot start, onBlocked is used instead. Example: auto answer on, not running,
    // canStart false and onBlocked null gives a null action, so no trailing text appears.
    val action = enabled.takeIf { it }?.let {
        if (canStart) onStart else onBlocked
    }
    ListRow(
        icon = MikaIcons.shield,
        primary = stringResource(R.string.calls_background_service),
        secondary = stringResource(backgroundStandbyStatus(config, state)),
        iconTint = if (state.backgroundStandbyRunning) TileTone.Ok else TileTone.Neutral,
        trailingText = action?.let {
            stringResource(
                if (canStart) {
                    R.string.calls_background_start
                } else {
                    R.string.calls_device_and_permissions
                }
            )
        },
        trailingTint = MikaTheme.colors.accent,
        onClick = action,
        trailing = { if (action != null) RowChevron() }
    )
}

/**
 * Only Restricted shows a warning tint. The action is offered whenever the row is enabled, even
 * when the app is already unrestricted.
 */
@Composable
internal fun CallBatterySettingsRow(device: CallDeviceControls, enabled: Boolean) {
    val batteryTextRes = when (device.readiness.batteryPolicy) {
        CallBatteryPolicy.Restricted -> R.string.calls_background_battery_restricted
        CallBatteryPolicy.Managed -> R.string.calls_background_battery_managed
        CallBatteryPolicy.Unrestricted -> R.string.calls_background_battery_unrestricted
        CallBatteryPolicy.Unknown -> R.string.calls_background_battery_unknown
    }
    val action = device.batteryAction.takeIf { enabled }
    ListRow(
        icon = MikaIcons.gear,
        primary = stringResource(R.string.calls_background_battery),
        secondary = stringResource(batteryTextRes),
        iconTint = if (device.readiness.batteryPolicy == CallBatteryPolicy.Restricted) {
            TileTone.Warn
        } else {
            TileTone.Neutral
        },
        trailingText = if (enabled) stringResource(R.string.calls_background_open_battery) else null,
        trailingTint = MikaTheme.colors.accent,
        onClick = action,
        trailing = { if (enabled) RowChevron() }
    )
}

/**
 * Shows a pending locked dial inside its own card, with a cancel button that is disabled when
 * enabled is false. The test tags let UI tests find the row and its button.
 */
@Composable
internal fun CallLockedDialPendingRow(
    state: CallRuntimeState,
    enabled: Boolean,
    onCancel: () -> Unit
) {
    val detail = when {
        // Preparing is checked before the countdown. With neither, the row has no secondary text.
        state.lockedDialPreparing -> stringResource(R.string.calls_device_locked_dial_preparing)
        state.lockedDialRemainingSeconds != null -> stringResource(
            R.string.calls_device_locked_dial_remaining,
            state.lockedDialRemainingSeconds
        )
        else -> null
    }
    GroupCard(
        modifier = Modifier
            .padding(horizontal = MikaSpace.page)
            .testTag("call-locked-dial-pending")
    ) {
        ListRow(
            icon = MikaIcons.phone,
            primary = stringResource(R.string.calls_device_locked_dial_pending),
            secondary = detail,
            first = true,
            trailing = {
                TextButton(
                    modifier = Modifier.testTag("call-locked-dial-cancel"),
                    enabled = enabled,
                    onClick = onCancel
                ) {
                    Text(stringResource(R.string.calls_device_locked_dial_cancel))
                }
            }
        )
    }
}

/**
 * One read of the device state the call feature depends on: the phone permissions still missing,
 * the first notification block found and how battery optimisation treats the app.
 */
internal data class CallDeviceReadiness(
    val missingPhonePermissions: List<String>,
    val notificationBlock: CallNotificationBlock,
    val batteryPolicy: CallBatteryPolicy
) {
    val phoneAllowed: Boolean get() = missingPhonePermissions.isEmpty()

    /** Standby may post its notices only when nothing blocks notifications. */
    val standbyNotificationsAllowed: Boolean get() = notificationBlock == CallNotificationBlock.None
}

/** What keeps call and standby notifications from showing, in the order they are checked. */
enum class CallNotificationBlock { None, Permission, App, CallChannel, StandbyChannel, Unknown }

/** How the system's battery optimisation treats the app in the background. */
internal enum class CallBatteryPolicy { Unrestricted, Managed, Restricted, Unknown }
