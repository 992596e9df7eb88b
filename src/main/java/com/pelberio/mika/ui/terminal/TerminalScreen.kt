/*
 * Shows a sandboxed terminal for one conversation, reusing a running session or opening a new one,
 * and renders it in a WebView-backed console. TerminalRoute owns the session lifecycle: it opens
 * the session in a LaunchedEffect, turns failures into a SandboxError and passes plain state down
 * to TerminalScreen. TerminalScreen picks one of four states: preparing, error, unavailable or the
 * live console with an extra-keys row. The extra keys write raw control bytes straight to the
 * session. Retry closes any held session, clears it and bumps an attempt counter so the effect
 * runs again.
 */
package com.pelberio.mika.ui.terminal

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.core.workspace.SandboxError
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.terminal.TerminalSession
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.flow.MutableStateFlow

@Composable
fun TerminalRoute(
    app: MikaApp,
    conversationId: String,
    title: String,
    onDone: () -> Unit,
) {
    val attempt = remember { mutableIntStateOf(0) }
    // A stored session is reused only while its phase is Running; an exited or revoked one counts
    // as none, so the effect opens a fresh one.
    val session = remember { mutableStateOf(app.terminals.session(conversationId)?.takeIf { it.phase.value == TerminalSession.Phase.Running }) }
    // Starts true when nothing is reused, so the first frame shows the preparing message rather
    // than "unavailable" before the effect has run.
    val opening = remember { mutableStateOf(session.value == null) }
    val error = remember { mutableStateOf<SandboxError?>(null) }
    // Keying on the attempt counter lets retry rerun the open even though conversationId has not
    // changed.
    LaunchedEffect(conversationId, attempt.intValue) {
        // A reused running session needs no open; only the opening flag is cleared.
        if (session.value != null) { opening.value = false; return@LaunchedEffect }
        opening.value = true
        error.value = null
        try {
            session.value = app.terminals.open(conversationId, title)
        } catch (e: SandboxError) {
            error.value = e
        } catch (e: Exception) {
            // Any other failure is wrapped with code "terminal_failed"; localized() has no case
            // for that code, so the exception message (or "terminal failed") is what the user
            // sees.
            error.value = SandboxError("terminal_failed", e.message ?: "terminal failed", true)
        } finally {
            opening.value = false
        }
    }
    // Fallback flows used while there is no live session
    val closed = remember { MutableStateFlow(TerminalSession.Phase.Closed) }
    val noExit = remember { MutableStateFlow<Int?>(null) }
    // Without a session, phase reads Closed and exit code reads null, so TerminalScreen treats the
    // screen as finished.
    val phase = (session.value?.phase ?: closed).collectAsState()
    val exitCode = (session.value?.exitCode ?: noExit).collectAsState()
    // Network status falls back to the app-wide sandbox setting until a session reports its own.
    TerminalScreen(
        session = session.value,
        conversationTitle = title,
        network = session.value?.network ?: app.sandboxState.networkAllowed,
        taskRunning = app.taskState.activeConversations.collectAsState().value.contains(conversationId),
        opening = opening.value,
        error = error.value,
        phase = phase.value,
        exitCode = exitCode.value,
        onRetry = {
            session.value?.let { app.terminals.close(conversationId) }
            session.value = null
            attempt.intValue++
        },
        onClose = {
            app.terminals.close(conversationId)
            onDone()
        },
        onBack = onDone,
    )
}

@Composable
private fun TerminalScreen(
    session: TerminalSession?,
    conversationTitle: String,
    network: Boolean,
    taskRunning: Boolean,
    opening: Boolean,
    error: SandboxError?,
    phase: TerminalSession.Phase,
    exitCode: Int?,
    onRetry: () -> Unit,
    onClose: () -> Unit,
    onBack: () -> Unit,
) {
    val c = MikaTheme.colors
    val context = LocalContext.current
    val closePrompt = remember { mutableStateOf(false) }
    // Any phase other than Running counts as finished, including the Closed fallback used while
    // opening or after an error, so back then leaves without a prompt.
    val finished = phase != TerminalSession.Phase.Running
    // One WebView handle per session instance: a new session after retry gets a new handle, and no
    // session gives null.
    val handle = remember(session) { session?.let { createTerminalWebView(context, it) } }
    // Destroys the old handle when the handle changes or the screen leaves composition, so a
    // replaced session's view is not kept alive.
    DisposableEffect(handle) {
        onDispose { handle?.destroy() }
    }
    // While the shell is live, system back asks for confirmation instead of leaving; the top bar's
    // back arrow follows the same rule.
    BackHandler {
        if (finished) onBack() else closePrompt.value = true
    }
    PageBackground {
        Column(Modifier.fillMaxSize().imePadding()) {
            TopBar(
                title = tr(R.string.terminal_title),
                icon = MikaIcons.back,
                onBack = { if (finished) onBack() else closePrompt.value = true },
                backDescription = stringResource(R.string.back),
                subtitle = conversationTitle,
                actions = {
                    NetworkPill(network)
                    val sh = handle
                    if (sh != null && !finished) {
                        // Paste is offered only while a handle exists and the shell is still
                        // running.
                        IconButton(onClick = { sh.requestPaste() }) {
                            Text(tr(R.string.terminal_paste_success), style = MikaType.body, color = c.accent)
                        }
                    }
                },
            )
            if (taskRunning) Text(
                tr(R.string.terminal_task_running),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(c.warn.copy(alpha = .12f))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = c.warn,
                style = MikaType.hint,
            )
            Box(
                Modifier.weight(1f).fillMaxWidth().background(ConsoleBg),
                contentAlignment = Alignment.TopStart,
            ) {
                // Branch order matters: opening beats error, and error beats a missing session, so
                // a stale error is never shown during a retry.
                when {
                    opening -> Message(tr(R.string.terminal_preparing))
                    error != null -> ErrorBox(error, onRetry)
                    session == null -> Message(tr(R.string.terminal_unavailable))
                    else -> {
                        if (handle != null) {
                            // AndroidView runs its factory only once, so the key forces a new
                            // AndroidView when the handle changes; without it a replaced handle's
                            // view would never be attached.
                            key(handle) {
                                AndroidView(factory = { handle.view }, modifier = Modifier.fillMaxSize())
                            }
                        } else Message(tr(R.string.terminal_unavailable))
                        // Once finished, the banner is drawn over the bottom of the console while
                        // the last output stays visible behind it.
                        if (finished) ResultBanner(
                            phase,
                            exitCode,
                            onRetry,
                            Modifier.align(Alignment.BottomCenter).navigationBarsPadding(),
                        )
                    }
                }
            }
            // The extra-keys row appears only for a live, running session with no pending open or
            // error.
            if (!opening && error == null && session != null && !finished) {
                // Bytes follow terminal conventions: ESC is 0x1b, Tab is 0x09 and Ctrl-C is 0x03,
                // and the arrows are ANSI sequences ESC [ with A up, B down, C right and D left.
                ExtraKeys(
                    onEsc = { send(session, handle, byteArrayOf(0x1b)) },
                    onTab = { send(session, handle, byteArrayOf(0x09)) },
                    onCtrlC = { send(session, handle, byteArrayOf(0x03)) },
                    onLeft = { send(session, handle, byteArrayOf(0x1b, '['.code.toByte(), 'D'.code.toByte())) },
                    onRight = { send(session, handle, byteArrayOf(0x1b, '['.code.toByte(), 'C'.code.toByte())) },
                    onUp = { send(session, handle, byteArrayOf(0x1b, '['.code.toByte(), 'A'.code.toByte())) },
                    onDown = { send(session, handle, byteArrayOf(0x1b, '['.code.toByte(), 'B'.code.toByte())) },
                    onKeyboard = { handle?.focus() },
                    onStop = { closePrompt.value = true },
                )
            }
        }
    }
    // The dismiss lambda hides the dialog; only the confirm button closes the session.
    if (closePrompt.value) MikaDialog(
        { closePrompt.value = false },
        title = { Text(tr(R.string.terminal_close)) },
        text = { Text(tr(R.string.terminal_close_body)) },
        confirmButton = {
            TextButton({
                // Hides the dialog before onClose closes the session and navigates away.
                closePrompt.value = false
                onClose()
            }) { Text(tr(R.string.terminal_close), color = c.bad) }
        },
        dismissButton = {
            TextButton({ closePrompt.value = false }) { Text(tr(R.string.terminal_continue)) }
        },
    )
}

/** Whether the session's shell may reach the network. */
@Composable
private fun NetworkPill(network: Boolean) {
    // The accent tone marks online; neutral marks offline.
    StatusPill(
        if (network) tr(R.string.terminal_online) else tr(R.string.terminal_offline),
        if (network) PillTone.Accent else PillTone.Neutral,
        Modifier.padding(end = 4.dp),
    )
}

@Composable
private fun Message(value: String) = Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopStart) {
    Text(value, color = ConsoleDim, style = MikaType.body)
}

@Composable
private fun ErrorBox(error: SandboxError, onRetry: () -> Unit) = Column(Modifier.fillMaxSize().padding(24.dp)) {
    Text(error.localized(), color = ConsoleFg, style = MikaType.body)
    Spacer(Modifier.height(16.dp))
    TextButton(onClick = onRetry) { Text(tr(R.string.terminal_retry)) }
}

@Composable
private fun ResultBanner(phase: TerminalSession.Phase, exitCode: Int?, onRetry: () -> Unit, modifier: Modifier = Modifier) = Row(
    modifier.fillMaxWidth().background(MikaTheme.colors.surface.copy(alpha = .96f)).padding(horizontal = 16.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Text(
        when (phase) {
            TerminalSession.Phase.Revoked -> tr(R.string.terminal_revoked)
            // An exit code is shown only for Exited with a known code, e.g. Exited with 127
            // formats terminal_exited with 127; Exited with null and any other phase both read as
            // closed.
            TerminalSession.Phase.Exited -> if (exitCode != null) tr(R.string.terminal_exited, exitCode) else tr(R.string.terminal_closed)
            else -> tr(R.string.terminal_closed)
        },
        modifier = Modifier.weight(1f),
        color = MikaTheme.colors.ink,
        style = MikaType.body,
    )
    // Retry here uses the same onRetry as the error box, so a finished session is closed and a
    // fresh one is opened.
    TextButton(onClick = onRetry) { Text(tr(R.string.terminal_retry), color = MikaTheme.colors.accent) }
}

@Composable
private fun ExtraKeys(
    onEsc: () -> Unit,
    onTab: () -> Unit,
    onCtrlC: () -> Unit,
    onLeft: () -> Unit,
    onRight: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onKeyboard: () -> Unit,
    onStop: () -> Unit,
) {
    val c = MikaTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .background(c.surface)
            .navigationBarsPadding()
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Key("Esc", onEsc, false)
        Key("Tab", onTab, false)
        Key("Ctrl-C", onCtrlC, false)
        Key("\u2190", onLeft, false)
        Key("\u2191", onUp, false)
        Key("\u2193", onDown, false)
        Key("\u2192", onRight, false)
        Key("\u2328", onKeyboard, false)
        // The weighted spacer pushes the stop key to the far end of the row.
        Spacer(Modifier.weight(1f))
        // Stop does not send anything; it opens the same close confirmation as back.
        Key(tr(R.string.terminal_stop), onStop, true)
    }
}

@Composable
private fun Key(label: String, action: () -> Unit, stop: Boolean = false) {
    val c = MikaTheme.colors
    Text(
        label,
        Modifier
            .background(c.fill, RoundedCornerShape(6.dp))
            .clickable(onClick = action)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        color = if (stop) c.bad else c.ink,
        style = MikaType.caption,
    )
}

/**
 * Without a session this does nothing; with one, the bytes are written directly, bypassing the
 * WebView.
 */
private fun send(session: TerminalSession?, handle: TerminalWebViewHandle?, bytes: ByteArray) {
    if (session == null) return
    // A failed write is swallowed by runCatching, so a key tap on a dying session cannot crash the
    // screen.
    session.runCatching { writeBytes(bytes) }
    // Refocusing the WebView afterwards keeps the soft keyboard aimed at the terminal after
    // tapping a key.
    handle?.focus()
}

/**
 * Known sandbox codes map to localized strings; any other code shows the error's own message, or
 * the generic unavailable text when the message is null.
 */
private fun SandboxError.localized(): String = when (code) {
    "terminal_limit" -> tr(R.string.terminal_limit)
    "sandbox_unsupported" -> tr(R.string.terminal_unsupported)
    "storage_low" -> tr(R.string.terminal_storage_low)
    "sandbox_busy" -> tr(R.string.terminal_busy)
    "sandbox_network_isolation_unavailable" -> tr(R.string.sandbox_isolation_unavailable)
    else -> message ?: tr(R.string.terminal_unavailable)
}

/**
 * Fixed console colours, independent of the app theme, for the terminal area and its messages.
 */
private val ConsoleBg = Color(0xFF101210)
private val ConsoleFg = Color(0xFFE8E8DF)
private val ConsoleDim = Color(0xFF8A8F86)
