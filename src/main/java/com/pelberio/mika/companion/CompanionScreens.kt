/*
 * The companion screens: the welcome card with its feature list, hub pairing (a pasted token or
 * link, a pbind_ deep link given as initial text, or a QR scan through CompanionQrScanActivity)
 * in onboarding and in settings, and the home screen with the hub, phone and remote MCP status
 * rows, the notification card and the USB card while the phone helper is not running.
 */
package com.pelberio.mika.companion

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.core.remote.RelayState
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.mcp.RemoteAgentSessionStatus
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaLogo
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.SubPage
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** First onboarding screen: what the companion does, then on to pairing. */
@Composable
fun CompanionWelcomeScreen(onContinue: () -> Unit) {
    // The whole column scrolls, so the logo, title, feature card and button stay reachable on
    // short screens.
    PageBackground {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MikaLogo(72.dp, Modifier.padding(top = 40.dp))
            Text(
                stringResource(R.string.app_name),
                color = MikaTheme.colors.ink,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 16.dp, bottom = 24.dp),
            )
            GroupCard { CompanionWelcomeFeatures() }
            // The label is the scan text, but pressing it only calls onContinue; scanning itself
            // starts on the bind screen.
            MikaButton(
                text = stringResource(R.string.companion_welcome_scan),
                onClick = onContinue,
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
            )
        }
    }
}

/** One entry of the welcome card; [highlighted] marks the step the user takes next. */
@Composable
internal fun ColumnScope.CompanionFeature(icon: ImageVector, title: String, body: String, highlighted: Boolean = false) {
    // highlighted is passed to ListRow as its on flag, the only difference from a plain entry.
    ListRow(icon = icon, title = title, subtitle = body, on = highlighted)
}

/** Pairing during onboarding or from the chat: [initialBindText] carries a deep-linked token. */
@Composable
fun CompanionBindScreen(
    onboarding: Boolean,
    initialBindText: String,
    onPair: suspend (String) -> Unit,
    complete: () -> Unit,
    back: () -> Unit,
) {
    SubPage(title = stringResource(R.string.companion_settings_hub), onBack = back) {
        // complete is handed to the body as onDone, so it runs only after onPair returns without
        // throwing; back leaves without pairing.
        CompanionBindBody(initialBindText, onPair, complete)
        // The scan hint caption appears only during onboarding, below the input and buttons.
        if (onboarding) {
            Text(
                stringResource(R.string.companion_welcome_scan_body),
                style = MikaType.caption,
                color = MikaTheme.colors.ink3,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
    }
}

/** The hub page in settings: pairing plus the way to computer access and development options. */
@Composable
fun CompanionBindScreen(
    connected: Boolean,
    onMintToken: suspend (String) -> Unit,
    onOpenComputerAccess: () -> Unit,
    onOpenDevelopment: () -> Unit,
) {
    // The back arrow calls onOpenDevelopment, the same action as the second row below.
    SubPage(title = stringResource(R.string.companion_settings_hub), onBack = onOpenDevelopment) {
        // Being connected only adds the ready caption; the pairing controls stay, so the user can
        // pair again.
        if (connected) {
            Text(
                stringResource(R.string.companion_settings_all_ready_detail),
                style = MikaType.caption,
                color = MikaTheme.colors.ink2,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
        // The settings page starts with an empty field, and a successful mint goes on to the
        // computer access page through onOpenComputerAccess.
        CompanionBindBody("", onMintToken, onOpenComputerAccess)
        GroupCard(Modifier.padding(top = 12.dp)) {
            ListRow(icon = MikaIcons.link, title = stringResource(R.string.mcp_title), onClick = onOpenComputerAccess)
            ListRow(icon = MikaIcons.gear, title = stringResource(R.string.dev_remote_agent_mcp), onClick = onOpenDevelopment)
        }
    }
}

@Composable
private fun CompanionBindBody(initialText: String, onBind: suspend (String) -> Unit, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These three states survive recomposition but, being plain remember, not a configuration
    // change; busy locks the field and buttons, failed shows the relink caption.
    val input = remember { mutableStateOf(initialText) }
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val scanPrompt = stringResource(R.string.companion_bind_scan_prompt)
    // contents is null when the scan is cancelled, and then nothing changes; a scanned text
    // replaces the field and is bound at once, without pressing Done.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let {
            input.value = it
            bindFromInput(context, scope, input, busy, failed, onDone, onBind)
        }
    }
    // The permission callback needs launchScan and launchScan needs the permission launcher, so
    // the variable is declared first and assigned once both launchers exist, on every composition
    // and before any callback can fire.
    lateinit var launchScan: () -> Unit
    // On grant the scan starts; on denial nothing happens and no message is shown.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchScan()
    }
    launchScan = { requestScan(context, cameraPermission, scanLauncher, scanPrompt) }
    // A deep-linked token pairs at once.
    LaunchedEffect(initialText) {
        // Only a text that parseToken accepts starts pairing here; anything else just sits in the
        // field for the user to fix.
        if (CompanionBind.parseToken(initialText) != null) bindFromInput(context, scope, input, busy, failed, onDone, onBind)
    }
    GroupCard {
        // Edits are ignored while busy, so the field cannot change under a running bind.
        InputRow(
            value = input.value,
            onValueChange = { if (!busy.value) input.value = it },
            label = "",
            placeholder = stringResource(R.string.companion_bind_hint),
            modifier = Modifier.testTag("companion-bind-input"),
        )
    }
    // The same caption covers both unreadable input and a bind that threw.
    if (failed.value) {
        Text(
            stringResource(R.string.companion_hub_status_relink),
            color = MikaTheme.colors.warn,
            style = MikaType.caption,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
    Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each button takes half of the row through weight(1f).
        MikaButton(
            text = stringResource(R.string.companion_welcome_scan),
            onClick = launchScan,
            enabled = !busy.value,
            modifier = Modifier.weight(1f),
        )
        // Done is enabled only for non-blank text and no running bind; a non-blank text that does
        // not parse only sets failed.
        MikaButton(
            text = stringResource(R.string.done),
            onClick = { bindFromInput(context, scope, input, busy, failed, onDone, onBind) },
            enabled = !busy.value && input.value.isNotBlank(),
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Pairs with the token found in [input]: unreadable input only marks the attempt failed; otherwise
 * the bind runs off the main thread with the field locked, and [onDone] follows a success.
 */
internal fun bindFromInput(
    context: Context,
    scope: CoroutineScope,
    input: MutableState<String>,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    onDone: () -> Unit,
    onBind: suspend (String) -> Unit,
) {
    // A second call while a bind runs, from a scan result or a double tap on Done, returns without
    // doing anything.
    if (busy.value) return
    val token = CompanionBind.parseToken(input.value)
    // Unparseable input never reaches onBind; it only shows the failure caption.
    if (token == null) {
        failed.value = true
        return
    }
    failed.value = false
    // busy is set before the coroutine starts, so a call arriving in the same frame already sees
    // the lock.
    busy.value = true
    scope.launch {
        try {
            // onBind runs on the IO dispatcher; after it returns, onDone runs back on the scope's
            // dispatcher, which for rememberCoroutineScope is the main thread.
            withContext(Dispatchers.IO) { onBind(token) }
            onDone()
        } catch (e: Exception) {
            // Any exception from onBind marks the attempt failed and skips onDone.
            failed.value = true
        } finally {
            // The lock is released whether the bind succeeded or threw.
            busy.value = false
        }
    }
}

/** Opens the QR scanner, asking for the camera first when it is not granted yet. */
internal fun requestScan(
    context: Context,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    scanPrompt: String,
) {
    // Without the camera permission only the request starts; its grant callback calls launchScan,
    // which comes back here with the permission held.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        cameraPermission.launch(Manifest.permission.CAMERA)
        return
    }
    // The scan uses the app's own capture activity, reads QR codes only, stays silent and keeps
    // its orientation locked.
    scanLauncher.launch(
        ScanOptions()
            .setCaptureActivity(CompanionQrScanActivity::class.java)
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt(scanPrompt)
            .setBeepEnabled(false)
            .setOrientationLocked(true),
    )
}

/** The companion's home: hub, phone and remote MCP status, with what still needs doing. */
@Composable
fun CompanionHomeScreen(
    status: SystemStatus,
    paired: Boolean,
    relay: RelayState,
    remoteAgent: RemoteAgentSessionStatus,
    openSettings: () -> Unit,
    openPhoneSetup: () -> Unit,
    openBind: () -> Unit,
    allowNotifications: () -> Unit,
    openAttentionChannel: () -> Unit,
    resetRemoteAgent: () -> Unit,
    runPhoneDiagnostic: () -> Unit,
) {
    val context = LocalContext.current
    // Only Running counts as ready; Connecting shows its own label but still leaves the USB card
    // visible and the phone tone a warning.
    val phoneReady = status.builtinShell == BuiltinShellStatus.Running
    val (hubText, hubTone) = companionHubRowValue(paired, relay)
    val (remoteMcpText, remoteMcpTone) = companionRemoteMcpRowValue(remoteAgent)
    // Running maps to the ready text, Connecting to the connecting text, and any other status to
    // the USB title.
    val phoneLabel = stringResource(
        when (status.builtinShell) {
            BuiltinShellStatus.Running -> R.string.companion_remote_mcp_ready
            BuiltinShellStatus.Connecting -> R.string.companion_hub_status_connecting
            else -> R.string.companion_phone_usb_title
        },
    )
    // A phone that is not ready is diagnosed again whenever its status changes.
    LaunchedEffect(phoneReady, status.builtinShell) { if (!phoneReady) runPhoneDiagnostic() }
    // Only a Broken or Rotated session can be reset; in any other phase tapping the status card
    // does nothing.
    val resettable = remoteAgent.phase == RemoteAgentSessionStatus.Phase.Broken ||
        remoteAgent.phase == RemoteAgentSessionStatus.Phase.Rotated
    PageBackground {
        Column(Modifier.fillMaxSize()) {
            TopBar(
                title = stringResource(R.string.app_name),
                actions = { BarIconButton(MikaIcons.Gear, stringResource(R.string.settings_title), openSettings) },
            )
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                GroupCard(Modifier.clickable(enabled = resettable, onClick = resetRemoteAgent)) {
                    CompanionHomeRows(paired, phoneReady, hubText, hubTone, phoneLabel, remoteMcpText, remoteMcpTone)
                }
                CompanionRemoteNotifyCard(status, allowNotifications, openAttentionChannel)
                // The pair button shows when there is no pairing yet or the relay reports
                // Unauthorized, so a revoked pairing can be replaced.
                if (!paired || relay == RelayState.Unauthorized) {
                    MikaButton(
                        text = stringResource(R.string.companion_welcome_scan),
                        onClick = openBind,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (!phoneReady) {
                    GroupCard(Modifier.clickable(onClick = openPhoneSetup)) {
                        // The USB command comes from the application's mcp, so this cast needs the
                        // application object to be MikaApp or it throws.
                        CompanionHomeUsbCard((context.applicationContext as MikaApp).mcp.usbCommand())
                    }
                }
            }
        }
    }
}

@Composable
internal fun RowScope.CompanionHubRowTrailing(hubText: String, hubTone: ValueTone) {
    // All three trailing values share a 168 dp cap and the same third argument, so long statuses
    // stay aligned across rows.
    RowValue(hubText, hubTone, 1, maxWidth = 168.dp)
}

@Composable
internal fun RowScope.CompanionPhoneRowTrailing(phoneLabel: String, phoneReady: Boolean) {
    // The phone value is Ok only when ready; Connecting and any other status show as Warn.
    RowValue(phoneLabel, if (phoneReady) ValueTone.Ok else ValueTone.Warn, 1, maxWidth = 168.dp)
}

@Composable
internal fun RowScope.CompanionRemoteMcpRowTrailing(text: String, tone: ValueTone) {
    // The remote MCP text and tone are used just as companionRemoteMcpRowValue gave them.
    RowValue(text, tone, 1, maxWidth = 168.dp)
}
