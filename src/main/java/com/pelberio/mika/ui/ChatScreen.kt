/*
 * The main chat screen: the message list (ChatScreenBody) under a glass top bar and above the
 * composer, with the agent's picture-in-picture on top. The screen collects the view model's
 * state, keeps the composer text locally in step with it, scrolls to new rows and to pending jumps
 * (highlighting the target for a moment), and hosts the composer's attachments, quote, follow-up
 * controls and voice. Also here: the pieces only the list uses (the empty state with the
 * recommended tasks, the phone-setup card, the cannot-start card and its actions) and behindMenu,
 * which dims the list while the top bar's menu is open.
 */
package com.pelberio.mika.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.display.PipInput
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.RecommendedTask
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.StateCard
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.components.cardSurface
import com.pelberio.mika.ui.components.rememberGlassBackdrop
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import com.pelberio.mika.voice.HoldToTalk
import com.pelberio.mika.voice.VoiceSource
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * [frames], [webScreenOpen] and [pipOperated] feed the picture-in-picture; [check] gates every
 * send. Navigation goes out through the callbacks.
 */
@Composable
fun ChatScreen(
    vm: ChatViewModel,
    check: Prerequisites.Check,
    frames: StateFlow<Bitmap?>,
    webScreenOpen: StateFlow<Boolean>,
    pipOperated: StateFlow<PipInput?>,
    pipOperateEnabled: Boolean,
    reduceMotion: Boolean,
    onOpenDrawer: () -> Unit,
    onFiles: () -> Unit,
    onSettings: () -> Unit,
    onRun: (String) -> Unit,
    phoneSetupNeeded: Boolean,
    onPhoneSetup: () -> Unit,
    onOpenLink: (String) -> Unit,
    onSource: (String, String) -> Unit,
    voice: VoiceSource,
    onSpeechModel: () -> Unit,
    onTeach: (String) -> Unit,
) {
    val c = MikaTheme.colors
    val context = LocalContext.current
    val density = LocalDensity.current
    val ui = vm.ui.collectAsState()
    val taskStore = remember(context) { (context.applicationContext as MikaApp).recommendedTasks }
    remember(taskStore) { taskStore.ensureLoaded { ChatCopy.recommendationSeeds() } }
    val recommendedTasks = taskStore.tasks.collectAsState()
    val kept by vm.keptPage.collectAsState()
    val jump by vm.jump.collectAsState()
    val frame by frames.collectAsState()
    val webOpen by webScreenOpen.collectAsState()
    val pipInput by pipOperated.collectAsState()
    val listState = rememberLazyListState()
    val backdrop = rememberGlassBackdrop()
    val topHeight = remember { mutableIntStateOf(0) }
    val composerHeight = remember { mutableIntStateOf(0) }
    val voiceHolding = remember { mutableStateOf(false) }
    val pendingExample = remember { mutableStateOf<String?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    var highlightKey by remember { mutableStateOf<String?>(null) }
    val lift = remember { Animatable(0f) }
    val state = ui.value
    // The composer text lives here so typing never waits for the flow; changes made by the view
    // model (a send clearing it, an edited follow-up filling it) are copied back in.
    var input by remember { mutableStateOf(state.input) }
    LaunchedEffect(state.input) { if (input != state.input) input = state.input }
    val setInput: (String) -> Unit = { input = it; vm.input(it) }

    LaunchedEffect(menuOpen) {
        if (reduceMotion) lift.snapTo(if (menuOpen) 1f else 0f)
        else lift.animateTo(if (menuOpen) 1f else 0f, tween(180))
    }
    // A live exchange of the shown conversation opens the picture-in-picture the first time.
    LaunchedEffect(state.conversationId, state.exchanges.size) { vm.onScreenOpened() }
    // The token line of settled turns, read from their run records.
    val settledRuns = state.exchanges.filter { !isActive(it.status) }.mapNotNull { it.runId }
    val runMetrics by produceState(emptyMap<String, RunMetrics>(), settledRuns) {
        value = withContext(Dispatchers.IO) {
            val store = RunStore(context)
            settledRuns.mapNotNull { id -> RunMetrics.of(store.events(id))?.let { id to it } }.toMap()
        }
    }
    // A new turn or a new row at the end brings the list to its end.
    val keys = chatItemKeys(state.exchanges, kept, phoneSetupNeeded, state.blocked != null)
    LaunchedEffect(state.conversationId, state.exchanges.size, keys.lastOrNull()) {
        if (keys.isNotEmpty()) listState.scrollToItem(keys.lastIndex)
    }
    // A pending jump scrolls to its row and lights it up briefly.
    LaunchedEffect(jump) {
        val j = jump ?: return@LaunchedEffect
        vm.consumeJump(j)
        if (j.conversationId != vm.ui.value.conversationId) return@LaunchedEffect
        val key = chatTargetKey(vm.ui.value.exchanges, j.target) ?: return@LaunchedEffect
        val at = keys.indexOf(key)
        if (at >= 0) listState.scrollToItem(at)
        highlightKey = key
        delay(1_600)
        highlightKey = null
    }
    val attach = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        vm.attach(uris.map(Uri::toString))
    }

    Box(Modifier.fillMaxSize().background(c.bg).testTag("chat-screen")) {
        ChatScreenBody(
            menuOpen = menuOpen,
            lift = lift,
            reduceMotion = reduceMotion,
            backdrop = backdrop,
            listState = listState,
            density = density,
            ui = ui,
            recommendedTasks = recommendedTasks,
            input = input,
            vm = vm,
            openRun = onRun,
            loadSource = { evidenceSourceFor(context, it) },
            openSource = onSource,
            kept = kept,
            highlightKey = highlightKey,
            runMetrics = runMetrics,
            context = context,
            check = check,
            phoneSetupNeeded = phoneSetupNeeded,
            openPhoneSetup = onPhoneSetup,
            openSettings = onSettings,
            voiceHolding = voiceHolding,
            topHeight = topHeight,
            composerHeight = composerHeight,
            pendingExample = pendingExample,
        )()

        // The top bar: drawer, the conversation's title with its run state, and the menu.
        Row(
            Modifier
                .fillMaxWidth()
                .background(c.glass)
                .statusBarsPadding()
                .onSizeChanged { topHeight.intValue = it.height }
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BarIconButton(MikaIcons.menu, null, onOpenDrawer)
            Column(Modifier.weight(1f).padding(horizontal = 4.dp)) {
                Text(
                    ChatCopy.title(state.exchanges).ifEmpty { ChatCopy.APP_TITLE },
                    color = c.ink,
                    style = MikaType.bodyStrong,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                val last = state.exchanges.lastOrNull()
                ChatCopy.subtitle(last, last?.let(vm::livePlace))?.let { (text, tone) ->
                    Text(
                        text,
                        color = when (tone) {
                            ChatCopy.Tone.Accent -> c.accent
                            ChatCopy.Tone.Warn -> c.warn
                            ChatCopy.Tone.Ok -> c.ok
                        },
                        style = MikaType.hint,
                        maxLines = 1,
                    )
                }
            }
            Box {
                BarIconButton(MikaIcons.more, null, { menuOpen = true })
                DropdownMenu(menuOpen, { menuOpen = false }) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.chat_new)) },
                        enabled = vm.canSwitch(),
                        onClick = { menuOpen = false; vm.newConversation() },
                    )
                    DropdownMenuItem(text = { Text(stringResource(R.string.file_library_title)) }, onClick = { menuOpen = false; onFiles() })
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.teach_title)) },
                        onClick = {
                            menuOpen = false
                            onTeach(state.exchanges.lastOrNull()?.goal?.let(ChatCopy::plainTitle).orEmpty())
                        },
                    )
                    DropdownMenuItem(text = { Text(stringResource(R.string.settings_title)) }, onClick = { menuOpen = false; onSettings() })
                }
            }
        }

        // The composer and what rides on it: notes about the attachments, the tray, the quote,
        // and while a turn runs the follow-up mode and queue.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .imePadding()
                .onSizeChanged { composerHeight.intValue = it.height }
                .padding(horizontal = 4.dp),
        ) {
            val running = state.composer != ComposerMode.Idle
            Column(Modifier.padding(horizontal = 12.dp)) {
                if (running) {
                    FollowUpModeBar(
                        state.followUpMode,
                        remember(vm) { FollowUpModeSetter(vm) },
                        state.exchanges.lastOrNull()?.status,
                    )
                }
                FollowUpTray(
                    items = state.queued,
                    active = running,
                    onEdit = { vm.editQueued(it) },
                    onCancel = { vm.cancelQueued(it) },
                    onStartNow = remember(vm) { QueueStarter(vm) },
                )
                if (state.importing) Text(stringResource(R.string.runtime_preparing), color = c.ink3, style = MikaType.hint)
                if (state.rejectedAttachments.isNotEmpty() || state.overLimit > 0) {
                    Text(
                        listOfNotNull(
                            state.rejectedAttachments.takeIf { it.isNotEmpty() }
                                ?.let { stringResource(R.string.chat_attach_failed, it.joinToString(stringResource(R.string.list_sep))) },
                            state.overLimit.takeIf { it > 0 }?.let { stringResource(R.string.chat_attach_over_limit, it, AttachTray.MAX) },
                        ).joinToString(" · "),
                        Modifier.clickable(onClick = vm::dismissRejected).padding(vertical = 2.dp),
                        color = c.warn,
                        style = MikaType.hint,
                    )
                }
                val toggle = remember(vm) { AttachmentToggle(vm) }
                state.attachments.forEach { item ->
                    Chip(item.name) { toggle(item) }
                }
                state.quote?.let { q -> Chip(q.text) { vm.clearQuote() } }
            }
            // Attaching is offered while idle, or while a turn runs when follow-ups are queued.
            val canAttach = state.attachEnabled && !state.importing &&
                (!running || state.followUpMode == FollowUpMode.Queue)
            Composer(
                Modifier.testTag("chat-composer"),
                input,
                setInput,
                state.composer,
                state.exchanges.isNotEmpty(),
                { vm.send(input, check) },
                vm::cancel,
                followUp = state.followUpMode,
                canSend = !state.importing && (input.isNotBlank() || (canAttach && state.attachments.isNotEmpty())),
                onAttach = if (canAttach) { { attach.launch("*/*") } } else null,
                reduceMotion = reduceMotion,
                voice = voice,
                onVoiceText = { setInput(HoldToTalk.join(input, it)) },
                onPickSpeech = onSpeechModel,
                onVoiceHolding = { voiceHolding.value = it },
                voiceEnabled = true,
            )
        }

        AgentPip(
            pip = state.pip,
            frame = frame,
            webContent = webOpen,
            pipInput = pipInput,
            operateEnabled = pipOperateEnabled,
            reduceMotion = reduceMotion,
            topInset = topHeight.intValue.toFloat(),
            bottomInset = composerHeight.intValue.toFloat(),
            onExpand = vm::expandPip,
            onCollapse = vm::collapsePip,
            onAttention = vm::attendPip,
            onClose = vm::closePip,
            onReopen = vm::reopenPip,
            onUnmute = vm::unmutePip,
        )
    }

    // A recommended task tapped over a typed draft asks before replacing it.
    pendingExample.value?.let { example ->
        MikaDialog(
            onDismiss = { pendingExample.value = null },
            title = { Text(stringResource(R.string.chat_replace_draft_title)) },
            body = { Text(example, maxLines = 4, overflow = TextOverflow.Ellipsis) },
            confirm = {
                MikaButton(stringResource(R.string.chat_replace_draft), onClick = { pendingExample.value = null; setInput(example) })
            },
            dismiss = {
                MikaButton(stringResource(R.string.action_cancel), onClick = { pendingExample.value = null }, kind = ButtonKind.Text)
            },
        )
    }
    // A shared draft that arrived over an unsent one waits for the user's choice.
    state.pendingSharedDraft?.let { shared ->
        MikaDialog(
            onDismiss = vm::cancelPendingSharedDraft,
            title = { Text(stringResource(R.string.chat_replace_draft_title)) },
            body = { Text(shared.text, maxLines = 4, overflow = TextOverflow.Ellipsis) },
            confirm = { MikaButton(stringResource(R.string.chat_replace_draft), onClick = { vm.confirmPendingSharedDraft() }) },
            dismiss = {
                MikaButton(stringResource(R.string.action_cancel), onClick = vm::cancelPendingSharedDraft, kind = ButtonKind.Text)
            },
        )
    }
}

/** Dims and slightly shrinks the content as the menu over it lifts in; [lift] runs 0 to 1. */
internal fun Modifier.behindMenu(open: Boolean, lift: () -> Float): Modifier =
    if (!open) this else graphicsLayer {
        val p = lift()
        alpha = 1f - 0.4f * p
        scaleX = 1f - 0.02f * p
        scaleY = 1f - 0.02f * p
    }

/**
 * The start of a conversation: a greeting, the prompt, and the recommended tasks. Tapping a task
 * puts its prompt into the composer; over a typed draft it asks first through [pendingExample].
 */
@Composable
internal fun EmptyState(
    input: String,
    vm: ChatViewModel,
    ui: State<ChatUi>,
    taskSuggestions: List<RecommendedTask>,
    pendingExample: MutableState<String?>,
) {
    val c = MikaTheme.colors
    val hour = remember { LocalTime.now().hour }
    Column(
        Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 12.dp).testTag("chat-empty"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(ChatCopy.greeting(hour), color = c.ink3, style = MikaType.title)
        Text(ChatCopy.EMPTY_PROMPT, color = c.ink, style = MikaType.largeTitle)
        // Suggestions fill the composer only while no turn is starting.
        val idle = ui.value.composer == ComposerMode.Idle
        taskSuggestions.forEach { task ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .cardSurface(c)
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(enabled = idle) {
                        if (input.isBlank() || input.trim() == task.prompt) vm.input(task.prompt)
                        else pendingExample.value = task.prompt
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp)
                    .testTag("chat-suggestion"),
            ) {
                Text(task.title, color = c.ink, style = MikaType.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (task.prompt != task.title) {
                    Text(task.prompt, color = c.ink3, style = MikaType.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/** After the last turn: the phone helper is not set up, so tasks run on the main screen. */
@Composable
internal fun PhoneSetupCard(openPhoneSetup: () -> Unit) {
    StateCard(
        icon = MikaIcons.phone,
        title = stringResource(R.string.chat_phone_setup_title),
        detail = stringResource(R.string.chat_phone_setup_detail),
        tone = TileTone.Warn,
        modifier = Modifier.padding(top = 8.dp).testTag("chat-phone-setup"),
    ) {
        MikaButton(stringResource(R.string.chat_phone_setup_action), onClick = openPhoneSetup, size = ButtonSize.Small)
    }
}

/** A card saying what stands in the way, with the actions below it. */
@Composable
internal fun NeedCard(title: String, body: String, actions: @Composable ColumnScope.() -> Unit) {
    StateCard(
        icon = MikaIcons.exclaim,
        title = title,
        detail = body,
        tone = TileTone.Warn,
        modifier = Modifier.padding(top = 8.dp).testTag("chat-need"),
        content = actions,
    )
}

/** The need card's two buttons: a label and what it does, primary first. */
@Composable
internal fun NeedCardActions(primary: Pair<String, () -> Unit>, secondary: Pair<String, () -> Unit>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        MikaButton(primary.first, onClick = primary.second, size = ButtonSize.Small)
        MikaButton(secondary.first, onClick = secondary.second, kind = ButtonKind.Secondary, size = ButtonSize.Small)
    }
}

/** A removable line above the composer: an attachment or the quoted message. */
@Composable
private fun Chip(text: String, onRemove: () -> Unit) {
    val c = MikaTheme.colors
    Row(
        Modifier
            .padding(bottom = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(c.fill)
            .padding(start = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f, fill = false), color = c.ink2, style = MikaType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        BarIconButton(MikaIcons.close, null, onRemove)
    }
}
