/*
 * Renders the personal-agent chat screen: a header of active tasks and phone previews, a timeline
 * of conversation messages grouped by day, and a composer that sends text or voice drafts to
 * PersonalRuntime. Messages, tasks and action errors come from runtime flows. Local state tracks
 * the draft, which sheet or dialog is open, and whether the timeline should keep following the
 * newest message. Three effects share that follow flag: one clears it when the user scrolls away
 * from the end, one jumps to the end when the message count changes, and one offsets growth of the
 * composer. The profile, task sheet, replay and error dialogs are declared after the main column,
 * so they draw over it.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.personal.PersonalState
import com.pelberio.mika.core.personal.PersonalTask
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.personal.PersonalPhonePreview
import com.pelberio.mika.personal.PersonalRuntime
import com.pelberio.mika.ui.components.ActivitySizedDialog
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaLogo
import com.pelberio.mika.ui.components.cardSurface
import com.pelberio.mika.ui.components.floatShadow
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSpace
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import com.pelberio.mika.voice.HoldToTalk
import com.pelberio.mika.voice.VoiceSource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.comparisons.minOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Any status not listed here, including an empty string, falls back to the generic unfinished
 * label.
 */
fun personalStatus(task: PersonalTask): String = when (task.status) {
    "needs_you" -> "需要你"
    "paused" -> "等待继续"
    "queued" -> "排队中"
    "running" -> "进行中"
    "finishing" -> "正在收尾"
    "completed" -> "已完成"
    "partial" -> "部分完成"
    "cancelled" -> "已停止"
    else -> "未完成"
}

/**
 * The runtime owns messages, tasks, replay frames and errors, while the lambdas hand navigation
 * back to the caller.
 */
@Composable
fun PersonalAgentScreen(
    runtime: PersonalRuntime,
    voice: VoiceSource,
    onOpenDrawer: () -> Unit,
    onOpenTask: (String) -> Unit,
    memoryRuntime: MemoryRuntime,
    onModels: () -> Unit,
    onPickSpeech: () -> Unit,
) {
    val state by runtime.state.collectAsState()
    val actionError by runtime.error.collectAsState()
    val c = MikaTheme.colors
    val reduceMotion = MikaTheme.reduceMotion
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    // The rememberSaveable values survive configuration change and state restoration; the plain
    // remember values such as voiceHolding, openingPreview and sendError reset instead.
    var draft by rememberSaveable { mutableStateOf("") }
    var voiceHolding by remember { mutableStateOf(false) }
    var profile by rememberSaveable { mutableStateOf(false) }
    var selectedTask by rememberSaveable { mutableStateOf<String?>(null) }
    var replayTask by rememberSaveable { mutableStateOf<String?>(null) }
    var openingPreview by remember { mutableStateOf<PersonalPhonePreview?>(null) }
    var sendError by remember { mutableStateOf<String?>(null) }
    var followLatest by rememberSaveable { mutableStateOf(true) }
    // Both heights are in pixels; the previous value lets the composer effect measure growth
    // between two layouts.
    val composerHeight = remember { mutableIntStateOf(0) }
    val previousComposerHeight = remember { mutableIntStateOf(0) }
    // This is recomputed only when the message list instance changes. Task-role and blank messages
    // are dropped, and a message is copied only when its conversation text differs, so unchanged
    // messages keep their identity.
    val messages = remember(state.messages) {
        state.messages.mapNotNull { message ->
            if (message.role == "task") return@mapNotNull null
            // Shows the conversation text without changing the stored message.
            val text = message.conversationText()
            if (text.isBlank()) null else if (text == message.text) message else message.copy(text = text)
        }
    }
    // With n messages the items are the n rows at indices 0 to n-1 and the bottom spacer at index
    // n, so starting at messages.size opens the list at its end.
    val list = rememberLazyListState(messages.size)
    // The count is saved so that after restoration an unchanged count does not count as a change
    // and does not force a jump.
    val previousMessageCount = rememberSaveable { mutableIntStateOf(messages.size) }
    val active = state.tasks.filterNot { it.terminal }
    val activeIds = active.map { it.conversationId }
    // Previews are requested again only when the set of active conversation ids changes, not on
    // every state emission.
    val phonePreview = remember(runtime, activeIds) { runtime.phonePreview(activeIds) }
    val zone = remember { ZoneId.systemDefault() }
    val dayFormat = remember { DateTimeFormatter.ofPattern("M 月 d 日") }

    // The draft is cleared and followLatest forced on before the coroutine starts, so the timeline
    // is already following when the reply arrives. A thrown failure is kept in sendError and shown
    // by the alert at the bottom.
    fun send() {
        val text = draft.trim()
        if (text.isEmpty()) return
        keyboard?.hide()
        draft = ""
        followLatest = true
        scope.launch {
            runCatching { runtime.send(text) }.onFailure { sendError = it.message ?: "发送失败" }
        }
    }

    // Emits whenever scrolling or layout changes, but only user-driven scrolling updates the flag.
    LaunchedEffect(list) {
        snapshotFlow { list.isScrollInProgress to list.layoutInfo }
            .collect { (scrolling, layout) ->
                val last = layout.visibleItemsInfo.lastOrNull() ?: return@collect
                // With 10 messages there are 11 items, so following stays on only while index 10,
                // the bottom spacer, is visible. New messages that change the layout without a
                // scroll leave the flag alone.
                if (scrolling) followLatest = last.index >= layout.totalItemsCount - 1
            }
    }
    LaunchedEffect(messages.size) {
        // On first composition or restore the saved count already matches, so no jump happens
        // then.
        val changed = previousMessageCount.intValue != messages.size
        previousMessageCount.intValue = messages.size
        if (changed && followLatest) list.scrollToItem(messages.size)
    }
    // Keeps the latest message in view when the composer grows.
    LaunchedEffect(composerHeight.intValue) {
        // Example: the composer grows from 120 to 168 px, giving a delta of 48, and the list
        // scrolls 48 px so the last message stays above it. Shrinking, or growing while the user
        // is dragging, scrolls nothing.
        val delta = composerHeight.intValue - previousComposerHeight.intValue
        previousComposerHeight.intValue = composerHeight.intValue
        if (delta > 0 && followLatest && !list.isScrollInProgress) list.scrollBy(delta.toFloat())
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(c.bg)
            .statusBarsPadding()
            .testTag("personal-screen"),
    ) {
        // Tapping a task opens its sheet. Tapping a preview opens the replay and keeps the preview
        // so its frame can be passed on.
        PersonalHeader(
            active,
            phonePreview,
            onOpenDrawer,
            { profile = true },
            { selectedTask = it.id },
            { openingPreview = it; replayTask = it?.conversationId },
        )
        // The weight gives the timeline all the height left between the header and the composer.
        // It is dimmed while a voice press is held.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .voiceDim(voiceHolding, reduceMotion),
            contentAlignment = Alignment.TopStart,
        ) {
            LazyColumn(
                Modifier.fillMaxSize().testTag("personal-timeline"),
                list,
                contentPadding = PaddingValues(MikaSpace.page, 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The welcome block is an item only while the timeline is empty, so index
                // messages.size then still points at the bottom spacer.
                if (messages.isEmpty()) item("welcome") {
                    Column(Modifier.padding(vertical = MikaSpace.m), verticalArrangement = Arrangement.spacedBy(22.dp)) {
                        Text("早上好，小明\n想让我帮你安排什么后台任务？", fontSize = 30.sp, fontWeight = FontWeight.Bold, lineHeight = 39.sp, color = c.textPrimary)
                        Text("我可以在后台连续操作你的 Android 系统应用。聊天页每次最多同时运行两个任务。", color = c.textSecondary, fontSize = 15.sp, lineHeight = 24.sp)
                        Surface(color = c.surface, border = BorderStroke(1.dp, c.border), shape = RoundedCornerShape(22.dp)) {
                            Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                    Text("DeepSeek V4 Flash", fontWeight = FontWeight.Bold, color = c.textPrimary)
                                    Text("处理文字 · 运行手机任务", color = c.textSecondary, fontSize = 13.sp)
                                }
                                TextButton(onModels) { Text("进入模型", color = c.radio) }
                            }
                        }
                    }
                }
                // Rows are keyed by message id so that their positions survive insertions.
                itemsIndexed(messages, key = { _, item -> item.id }) { index, message ->
                    val day = Instant.ofEpochMilli(message.at).atZone(zone).toLocalDate()
                    val previous = messages.getOrNull(index - 1)
                    // A client value such as "task:abc" links the row to the task whose id is
                    // "abc". The row is clickable only if that task is still in state.tasks.
                    val task = message.taskId
                        ?.let { id -> state.tasks.firstOrNull { it.id == id } }
                    Column(
                        if (task != null) Modifier.clickable { selectedTask = task.id } else Modifier,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // createdAt is in epoch seconds. A date line appears above the first
                        // message and wherever the local date differs from the previous message's
                        // date.
                        if (previous == null || Instant.ofEpochMilli(previous.at).atZone(zone).toLocalDate() != day)
                            Text(day.format(dayFormat), Modifier.fillMaxWidth(), textAlign = TextAlign.Center, color = c.textPlaceholder, fontSize = 13.sp)
                        val time = Instant.ofEpochMilli(message.at).atZone(zone).format(DateTimeFormatter.ofPattern("HH:mm"))
                        // User messages are right-aligned in a bubble capped at 310 dp; every
                        // other role is shown left-aligned under the assistant label.
                        if (message.role == "user") Row(Modifier.fillMaxWidth(), Arrangement.End) {
                            Column(
                                Modifier.widthIn(max = 310.dp).background(c.userBubble, RoundedCornerShape(18.dp)).padding(horizontal = 13.dp, vertical = 11.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Text(message.text, lineHeight = 22.sp, color = c.textPrimary)
                                Text(time, color = c.textPlaceholder, fontSize = 11.sp)
                            }
                        }
                        else Column(Modifier.padding(end = 26.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            Text("秘书", color = c.textSecondary, fontSize = 13.sp)
                            Text(message.text, color = c.textPrimary)
                            Text(time, color = c.textPlaceholder, fontSize = 11.sp)
                        }
                    }
                }
                // This 1 dp spacer is the scroll target at index messages.size, so jumping there
                // shows the last message in full.
                item("bottom") { Spacer(Modifier.height(1.dp)) }
            }
            if (!followLatest && messages.isNotEmpty()) {
                // An offset of Int.MAX_VALUE is clamped to the end of the content, so the
                // animation stops at the very bottom.
                TextButton({ followLatest = true; scope.launch { list.animateScrollToItem(messages.size, Int.MAX_VALUE) } }, Modifier.align(Alignment.BottomCenter).background(c.surface, CircleShape)) { Text("回到最新  ↓", fontWeight = FontWeight.Bold, color = c.textPrimary) }
            }
        }
        Composer(
            Modifier.onSizeChanged { composerHeight.intValue = it.height }.testTag("personal-composer"),
            draft,
            { draft = it },
            ComposerMode.Idle,
            messages.isNotEmpty(),
            ::send,
            {},
            reduceMotion = reduceMotion,
            voice = voice,
            onVoiceText = { draft = HoldToTalk.join(draft, it) },
            onPickSpeech = onPickSpeech,
            onVoiceHolding = { voiceHolding = it },
            voiceEnabled = true,
        )
    }
    if (profile) {
        // Choosing a task here closes the profile and opens that task's sheet in one step.
        PersonalProfileDialog(state.tasks, memoryRuntime, { profile = false }, { task -> profile = false; selectedTask = task.id })
    }
    val taskId = selectedTask
    // The task is looked up afresh on each composition, so if it leaves state.tasks the sheet
    // disappears even though selectedTask stays set.
    val task = if (taskId != null) state.tasks.firstOrNull { it.id == taskId } else null
    // Keying on the id resets hasReplay when a different task is selected.
    if (task != null) key(task.id) {
        // Polls once a second until replay frames exist or the task is terminal. Because
        // task.terminal is a key, a task that finishes restarts the check one last time.
        val hasReplay by produceState(false, task.terminal) {
            while (true) {
                value = runtime.replayFrames(task.conversationId).isNotEmpty()
                if (task.terminal || value) break
                delay(1_000)
            }
        }
        // The replay action is passed only once frames exist and is null otherwise. Using it
        // closes the sheet before the replay opens.
        PersonalTaskSheet(
            task,
            { selectedTask = null },
            { selectedTask = null; onOpenTask(task.id) },
            { runtime.stop(task.id) },
            if (hasReplay) { { selectedTask = null; replayTask = task.conversationId } } else null,
        )
    }
    replayTask?.let { id ->
        key(id) {
            // The dialog is told whether the conversation is still running. A frame exists only
            // when the replay was opened from a header preview.
            val activeReplay = activeIds.contains(id)
            val frame = openingPreview?.frame
            // Dismissing clears both the replay id and the preview, so a later replay opened from
            // a task sheet gets no stale frame.
            PersonalReplayDialog(runtime, id, activeReplay, frame) { replayTask = null; openingPreview = null }
        }
    }
    // A send failure takes precedence over a runtime action error. Both dismiss paths clear both
    // errors, so the other one does not pop up next.
    val error = sendError ?: actionError
    if (error != null) {
        AlertDialog(
            { sendError = null; runtime.clearError() },
            confirmButton = { TextButton({ sendError = null; runtime.clearError() }) { Text("知道了") } },
            text = { Text(error) },
        )
    }
}

/*
 * Shows a centered modal panel with two tabs, one listing personal tasks and one showing memory
 * content, and closes it when the user taps outside the panel. The composable keeps the selected
 * tab in saveable state. It records the panel's on-screen bounds on every layout pass so that a
 * tap detector on the full-screen backdrop can test each tap against the panel's rounded outline.
 * The header row splits its width evenly among the tabs. The body is height-capped per tab and
 * swaps its content when the tab changes.
 */

@Composable
private fun PersonalProfileDialog(
    tasks: List<PersonalTask>,
    memoryRuntime: MemoryRuntime,
    onDismiss: () -> Unit,
    onTask: (PersonalTask) -> Unit,
) {
    val colors: MikaColors = MikaTheme.colors
    // The choice is saved through rememberSaveable, so the selected tab survives configuration
    // changes and process recreation, and the dialog always opens on Tasks.
    val activeTab = rememberSaveable { mutableStateOf(PersonalProfileTab.Tasks) }
    // The pointerInput block below restarts only when radius changes. Reading onDismiss through
    // this updated state lets a running tap detector call the newest callback without being
    // restarted.
    val dismiss by rememberUpdatedState(onDismiss)
    // Rect.Zero has no area, so until the panel reports its first position any tap counts as
    // outside and dismisses the dialog.
    val panelBounds = remember { mutableStateOf<Rect?>(Rect.Zero) }
    val corner = 28.dp
    val shape = RoundedCornerShape(corner)
    val density = LocalDensity.current
    // The corner is converted to pixels so the hit-test outline matches the drawn 28dp shape,
    // which is measured in pixel coordinates.
    val radius = with(density) { CornerRadius(corner.toPx()) }
    // The Memory tab gets a taller cap, 520dp against 300dp for Tasks, and switching tabs changes
    // the panel height.
    val maxContentHeight = if (activeTab.value == PersonalProfileTab.Tasks) 300.dp else 520.dp
    ActivitySizedDialog(onDismiss, false) { safeArea ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                // Taps that land outside the rounded panel close the dialog.
                .pointerInput(radius) {
                    // Every tap on the backdrop is tested here, including taps on the panel
                    // itself. Only taps outside the rounded rectangle dismiss, so taps near the
                    // square corners outside the curve also close the dialog.
                    detectTapGestures { offset ->
                        if (!RoundRect(panelBounds.value ?: Rect.Zero, radius).contains(offset)) {
                            dismiss()
                        }
                    }
                }
                .then(safeArea)
                .padding(MikaSpace.S12),
            contentAlignment = Alignment.Center,
        ) {
            // The panel itself: header, tab strip and the selected tab's body. Its reported
            // bounds feed the outside-tap test above.
            PersonalProfileDialogContent(
                density, colors, shape, panelBounds, activeTab, maxContentHeight,
                onDismiss, tasks, onTask, memoryRuntime,
            )(this)
        }
    }
}


/*
 * Renders a single-choice row of profile tabs inside a rounded, filled track, where each
 * PersonalProfileTab entry becomes an equal-width pill and only the one equal to selected gets the
 * card surface and stronger ink. No state is held here: the caller owns the selection, hears taps
 * through onSelect and must pass the new value back for the highlight to move.
 */
// Tab strip that lays out the personal profile tabs as selectable pills.
@Composable
internal fun PersonalProfileTabs(
    selected: PersonalProfileTab,
    showIcons: Boolean,
    onSelect: (PersonalProfileTab) -> Unit,
) {
    val c = MikaTheme.colors
    // selectableGroup marks the pills as one single-select set for accessibility services.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup()
            .clip(CircleShape)
            .background(c.fill)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tab order and count follow the enum declaration order; with weight 1f, three tabs each
        // take a third of the width left after the 3dp padding and 2dp gaps.
        PersonalProfileTab.entries.forEach { tab ->
            val active = tab == selected
            // The icon and the label share fg, so both dim together on inactive tabs.
            val fg = if (active) c.ink else c.ink2
            // clip comes before selectable so the press ripple stays inside the circle shape.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 42.dp)
                    .then(if (active) Modifier.cardSurface(c, CircleShape) else Modifier)
                    .clip(CircleShape)
                    .selectable(
                        selected = active,
                        role = Role.Tab,
                        onClick = { onSelect(tab) },
                    )
                    .padding(horizontal = MikaSpace.s4, vertical = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (showIcons) {
                    // The icon's content description is null because the label beside it already
                    // names the tab.
                    Icon(tab.icon, null, Modifier.size(16.dp), tint = fg)
                }
                // maxLines = 1 keeps a long label on one line so the pills stay even in height.
                Text(
                    tab.label,
                    color = fg,
                    maxLines = 1,
                    style = MikaType.label,
                )
            }
        }
    }
}

/*
 * Builds the header of the personal agent screen as a single composable. It collects the newest
 * phone preview from a flow and matches it to an active task by conversation id. From the frame's
 * aspect ratio it sizes a thumbnail, which sits to the right of the profile logo. Below them it
 * shows one progress pill, either for the matched task or for the first active one. Taps go out
 * through the callbacks, and the only state held here is the remembered bitmap.
 */
// Header of the personal agent screen: drawer button, profile logo, live phone preview
// and the row for the task currently in progress.
@Composable
fun PersonalHeader(
    active: List<PersonalTask>,
    phonePreview: Flow<PersonalPhonePreview?>,
    onOpenDrawer: () -> Unit,
    onActivity: () -> Unit,
    onTask: (PersonalTask) -> Unit,
    onOpenPreview: (PersonalPhonePreview?) -> Unit,
) {
    val c = MikaTheme.colors
    // The flow is read with null as the starting value, so nothing is previewed until the first
    // emission, and each new emission recomposes the header.
    val latestPreview by phonePreview.collectAsState(null)
    // The delegated property is copied into a plain val so it can be smart-cast, and so the click
    // lambda passes the same preview this composition drew.
    val preview = latestPreview
    // Only a task with the same conversation id as the preview matches, and the first such task
    // wins.
    val previewTask = active.firstOrNull { it.conversationId == preview?.conversationId }
    // The frame is only shown while it belongs to an active task and is still usable.
    val previewFrame = preview?.frame?.takeIf { previewTask != null && !it.isRecycled }
    // The thumbnail aims for 104dp tall and is capped at 76dp wide. A 1080x2400 frame gives 104 ×
    // 0.45 = 46.8dp wide, while a 2400x1080 frame would give 231dp and is clamped to 76dp.
    val previewWidth = previewFrame?.let {
        minOf(76.dp, 104.dp * (it.width.toFloat() / it.height.toFloat()))
    } ?: 0.dp
    Box(Modifier.fillMaxWidth().padding(horizontal = MikaSpace.page, vertical = 6.dp), contentAlignment = Alignment.TopStart) {
        Box(Modifier.align(Alignment.TopStart).padding(top = 4.dp)) {
            BarIconButton(MikaIcons.menu, "打开侧栏", onOpenDrawer)
        }
        Column(Modifier.align(Alignment.TopCenter).widthIn(max = 250.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Row(horizontalArrangement = Arrangement.spacedBy(MikaSpace.s12), verticalAlignment = Alignment.CenterVertically) {
                // This spacer is as wide as the thumbnail on the other side, which keeps the logo
                // column centered.
                if (previewFrame != null) Spacer(Modifier.width(previewWidth))
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The clip comes before clickable, so the ripple and the touch area stay
                    // within the circle.
                    Box(Modifier.size(58.dp).floatShadow(c, CircleShape).background(c.surface, CircleShape).border(0.5.dp, c.edge, CircleShape).clip(CircleShape).testTag("personal-profile").clickable(onClickLabel = "查看活动", role = Role.Button, onClick = onActivity),
                        contentAlignment = Alignment.Center) { MikaLogo(52.dp, cornerRadius = 26.dp) }
                    Text("Mika", Modifier.padding(top = 7.dp), color = c.ink, style = MikaType.title)
                }
                if (previewFrame != null) {
                    // The conversion is keyed on the frame object, so a new ImageBitmap is made
                    // only when a different Bitmap arrives.
                    val bitmap = remember(previewFrame) { previewFrame.asImageBitmap() }
                    // The height restores the frame's ratio from the chosen width: 46.8 ×
                    // 2400/1080 = 104dp, or 76 × 1080/2400 = 34.2dp when clamped. A tap hands over
                    // the whole preview, not just the frame.
                    Image(bitmap = bitmap, contentDescription = "放大手机操作画面", modifier = Modifier.size(previewWidth, previewWidth * (previewFrame.height.toFloat() / previewFrame.width.toFloat())).border(1.dp, c.ink.copy(alpha = 0.18f), MikaShapes.tile).clip(MikaShapes.tile).testTag("personal-phone-preview")
                        .clickable(role = Role.Button, onClick = { onOpenPreview(preview) }), contentScale = ContentScale.Fit)
                }
            }
            (previewTask ?: active.firstOrNull())?.let { task ->
                val tone = personalTaskTone(task)
                // The pill shows a count only when several tasks are active and no preview is
                // shown. With a preview, it names the previewed task, and a tap then opens that
                // task instead of the activity view.
                val multiple = active.size > 1 && previewFrame == null
                // The clickable comes before the inner padding, so the whole pill, padding
                // included, responds to taps.
                Row(Modifier.padding(top = MikaSpace.s4).heightIn(min = 32.dp).clip(MikaShapes.pill).background(tone.fill).testTag("personal-task-progress")
                    .clickable(role = Role.Button, onClick = { if (multiple) onActivity() else onTask(task) })
                    .padding(horizontal = 10.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(tone.icon, null, Modifier.size(14.dp), tint = tone.ink)
                    // A blank detail falls back to the title. weight(1f, false) lets the text
                    // shrink and ellipsize on one line without stretching the pill.
                    Text(if (multiple) "${active.size} 件任务进行中" else task.detail.ifBlank { task.title }, Modifier.weight(1f, false), color = tone.ink, style = MikaType.hint, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Icon(MikaIcons.chevron, null, Modifier.size(12.dp), tint = tone.ink)
                }
            }
        }
    }
}

/*
 * Picks a visual tone for a personal task from its status string and draws it as a tinted icon on
 * a rounded tile. personalTaskTone yields the icon, ink and fill that PersonalTaskIcon then
 * renders.
 */
// A task whose status is final ("completed" or "failed").
private val PersonalTask.iconOnlyStatus: Boolean
    get() = status == "completed" || status == "failed"

/**
 * Status matching is exact and case-sensitive, so any unlisted status falls to the accent Spark
 * tone. "failed" shares the Info icon with the paused, partial and needs_you states, and only its
 * bad colors tell it apart.
 */
@Composable
private fun personalTaskTone(task: PersonalTask): PersonalTaskTone {
    val c = MikaTheme.colors
    return when (task.status) {
        "completed" -> PersonalTaskTone(MikaIcons.Check, c.ok, c.okSoft)
        "failed" -> PersonalTaskTone(MikaIcons.Info, c.bad, c.badSoft)
        "queued" -> PersonalTaskTone(MikaIcons.Clock, c.ink2, c.fill)
        "cancelled" -> PersonalTaskTone(MikaIcons.Stop, c.ink2, c.fill)
        "paused", "partial", "needs_you" -> PersonalTaskTone(MikaIcons.Info, c.warn, c.warnSoft)
        else -> PersonalTaskTone(MikaIcons.Spark, c.accent, c.accentSoft)
    }
}

@Composable
private fun PersonalTaskIcon(tone: PersonalTaskTone, label: String?) {
    // The fill is painted behind a 40dp square with 12dp rounded corners, and the icon is centred
    // inside it.
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(tone.fill, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The label becomes the icon's content description, which accessibility services read
        // aloud.
        Icon(tone.icon, label, modifier = Modifier.size(19.dp), tint = tone.ink)
    }
}

/*
 * Renders one personal task as a tappable card row and picks the most useful text to show under
 * its title. The summary falls back from the task's result to its detail to its goal, is flattened
 * from markdown to plain text, and only its first line is shown. The status appears either as a
 * label inside the icon or as a text line under the description, never both, depending on
 * iconOnlyStatus.
 */
// Draws a single personal task as a tappable card: an icon, a title, a
// summary line and a trailing chevron.
@Composable
internal fun PersonalTaskCard(task: PersonalTask, onClick: () -> Unit) {
    val c = MikaTheme.colors
    val tone = personalTaskTone(task)
    // A blank result or detail counts as absent: a result of "  " with a detail of "x" yields "x".
    // The goal is used as it is, even when blank.
    val summary = task.result?.takeIf { it.isNotBlank() }
        ?: task.detail.takeIf { it.isNotBlank() }
        ?: task.goal
    // Keyed on summary, so the markdown conversion reruns only when the chosen text changes, not
    // on every recomposition.
    val description = remember(summary) {
        MarkdownModel.toPlainText(summary).lineSequence().firstOrNull().orEmpty()
    }
    // clip comes after cardSurface so the click ripple stays inside the card shape, and padding
    // comes last so the padded area is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("personal-task-${task.id}")
            .cardSurface(c)
            .clip(MikaShapes.card)
            .clickable(
                onClick = onClick,
                onClickLabel = "查看任务详情",
                role = Role.Button
            )
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PersonalTaskIcon(
            tone = tone,
            label = personalStatus(task).takeIf { task.iconOnlyStatus }
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                text = task.title,
                style = MikaType.bodyStrong,
                color = c.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Skips the description when it is empty or only repeats the title, for example when
            // the goal equals the title.
            if (description.isNotBlank() && description != task.title) {
                Text(
                    text = description,
                    style = MikaType.caption,
                    color = c.ink2,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            if (!task.iconOnlyStatus) {
                Text(
                    text = personalStatus(task),
                    style = MikaType.label,
                    color = tone.ink
                )
            }
        }
        // The chevron is decorative, so it has no content description; the row's click label
        // describes the action.
        Icon(
            imageVector = MikaIcons.chevron,
            contentDescription = null,
            tint = c.ink3,
            modifier = Modifier.size(16.dp)
        )
    }
}

/*
 * Renders a personal task as a modal bottom sheet: a scrollable body with a status row, the title
 * and up to three text sections, then fixed action buttons wired to caller callbacks. Tone and
 * status text come from helper functions, and a section appears only when its text is not already
 * shown elsewhere.
 */
// Bottom sheet that presents a personal task with its status, title, sections and action buttons.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PersonalTaskSheet(
    task: PersonalTask,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    onStop: () -> Unit,
    onReplay: (() -> Unit)?
) {
    val colors = MikaTheme.colors
    val tone = personalTaskTone(task)
    // skipPartiallyExpanded = true opens the sheet straight to full height, with no half-expanded
    // stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.surface
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 580.dp)
                .padding(horizontal = MikaSpace.s20)
                .testTag("personal-task-detail")
        ) {
            // weight with fill = false lets this body shrink and scroll inside the 580.dp cap, so
            // long text cannot push the divider and buttons off the sheet.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = MikaSpace.s16),
                verticalArrangement = Arrangement.spacedBy(MikaSpace.s16)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val status = personalStatus(task)
                    // When the icon-only check holds, the status text goes into the icon and no
                    // label is drawn; otherwise the icon gets null and the next line shows the
                    // status as a label.
                    PersonalTaskIcon(tone, if (task.iconOnlyStatus) status else null)
                    if (!task.iconOnlyStatus) {
                        Text(text = personalStatus(task), color = tone.ink, style = MikaType.label)
                    }
                }
                Text(text = task.title, color = colors.ink, style = MikaType.largeTitle)
                // The goal section is skipped when blank or identical to the title already shown
                // above.
                if (task.goal.isNotBlank() && task.goal != task.title) {
                    PersonalTaskSection("任务目标", task.goal)
                }
                // Progress detail is hidden when it only repeats the goal or the result, so the
                // same text never appears twice.
                if (task.detail.isNotBlank() && task.detail != task.goal && task.detail != task.result) {
                    PersonalTaskSection("进展", task.detail)
                }
                // A null or blank result produces no section.
                task.result?.takeIf { it.isNotBlank() }?.let {
                    PersonalTaskSection("任务结果", it)
                }
            }
            HorizontalDivider(color = colors.hair)
            // A "needs_you" task gets the handling label, and every other status gets the view-run
            // label; both call onOpen.
            MikaButton(
                text = if (task.status == "needs_you") "打开任务处理" else "查看执行过程",
                onClick = onOpen,
                modifier = Modifier.fillMaxWidth().padding(vertical = MikaSpace.s12)
            )
            // The replay button exists only when the caller passes a non-null onReplay.
            onReplay?.let {
                TextButton(onClick = it, modifier = Modifier.fillMaxWidth()) { Text("回放") }
            }
            // Stop is offered only while the task is not terminal.
            if (!task.terminal) {
                TextButton(onClick = onStop, modifier = Modifier.fillMaxWidth().padding(bottom = MikaSpace.s8)) {
                    Text("停止任务", color = colors.error)
                }
            }
        }
    }
}

/*
 * Wraps the screen's Compose state holders in small read and write functions, and turns user
 * actions into state changes and `PersonalRuntime` calls. `sendMessage` takes the trimmed draft
 * and clears the input at once. It then sends the text in a coroutine and restores it with an
 * error message if the send throws. `scrollToLatest` and the task handlers share the follow flag
 * and the selected and replay task slots, so all of them work on the same state objects.
 */
// This section of the personal agent screen file holds the state readers and writers
// used by the screen, plus the send action and a few small event handlers.

private fun readState(state: State<PersonalState>): PersonalState = state.value

private fun readActionError(actionError: State<String?>): String? = actionError.value

private fun readDraft(draft: MutableState<String>): String = draft.value

private fun writeDraft(draft: MutableState<String>, value: String) {
    draft.value = value
}

private fun readVoiceHolding(voiceHolding: MutableState<Boolean>): Boolean = voiceHolding.value

private fun writeVoiceHolding(voiceHolding: MutableState<Boolean>, value: Boolean) {
    voiceHolding.value = value
}

private fun readProfile(profile: MutableState<Boolean>): Boolean = profile.value

private fun writeProfile(profile: MutableState<Boolean>, value: Boolean) {
    profile.value = value
}

private fun readSelectedTask(selectedTask: MutableState<String?>): String? = selectedTask.value

private fun writeSelectedTask(selectedTask: MutableState<String?>, value: String?) {
    selectedTask.value = value
}

private fun readReplayTask(replayTask: MutableState<String?>): String? = replayTask.value

private fun writeReplayTask(replayTask: MutableState<String?>, value: String?) {
    replayTask.value = value
}

private fun readOpeningPreview(openingPreview: MutableState<PersonalPhonePreview?>): PersonalPhonePreview? = openingPreview.value

private fun writeOpeningPreview(
    openingPreview: MutableState<PersonalPhonePreview?>,
    value: PersonalPhonePreview?
) {
    openingPreview.value = value
}

private fun readSendError(sendError: MutableState<String?>): String? = sendError.value

private fun writeSendError(sendError: MutableState<String?>, value: String?) {
    sendError.value = value
}

private fun readFollowLatest(followLatest: MutableState<Boolean>): Boolean = followLatest.value

private fun writeFollowLatest(followLatest: MutableState<Boolean>, value: Boolean) {
    followLatest.value = value
}

/**
 * `MutableIntState` is read through `intValue`, so the count stays a primitive `Int` without
 * boxing.
 */
private fun readComposerHeight(composerHeight: MutableIntState): Int = composerHeight.intValue

private fun writeComposerHeight(composerHeight: MutableIntState, value: Int) {
    composerHeight.intValue = value
}

private fun readPreviousComposerHeight(previousComposerHeight: MutableIntState): Int {
    return previousComposerHeight.intValue
}

private fun writePreviousComposerHeight(previousComposerHeight: MutableIntState, value: Int) {
    previousComposerHeight.intValue = value
}

private fun readPreviousMessageCount(previousMessageCount: MutableIntState): Int {
    return previousMessageCount.intValue
}

private fun writePreviousMessageCount(previousMessageCount: MutableIntState, value: Int) {
    previousMessageCount.intValue = value
}

/**
 * The draft is cleared, the keyboard hidden and the follow flag set synchronously, before the
 * launched send runs, so the screen updates even while the send is still pending.
 */
private fun sendMessage(
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    draft: MutableState<String>,
    followLatest: MutableState<Boolean>,
    runtime: PersonalRuntime,
    sendError: MutableState<String?>
) {
    // Trimming means a whitespace-only draft such as "   " becomes empty. It returns here and is
    // left untouched in the input.
    val text = readDraft(draft).trim()
    if (text.isEmpty()) return
    // The local `text` keeps the message after the draft is emptied. Only this copy is sent or
    // written back on failure.
    writeDraft(draft, "")
    keyboard?.hide()
    writeFollowLatest(followLatest, true)
    scope.launch {
        // Catching `Throwable` also catches cancellation of `scope`. In that case the draft is
        // restored and an error is recorded too.
        try {
            runtime.send(text)
        } catch (exception: Throwable) {
            // Put the text back so the user can retry.
            writeDraft(draft, text)
            // The fixed fallback text is used only when the exception carries no message.
            writeSendError(sendError, exception.message ?: "发送失败，请再试一次。")
        }
    }
}

/**
 * The follow flag is set before the launch, so it is turned on even when there are no messages to
 * scroll to.
 */
private fun scrollToLatest(
    scope: CoroutineScope,
    followLatest: MutableState<Boolean>,
    list: LazyListState,
    messages: List<*>
) {
    writeFollowLatest(followLatest, true)
    scope.launch {
        // For an empty list `lastIndex` is -1, so the guard skips the scroll instead of passing an
        // invalid index.
        if (messages.isNotEmpty()) list.animateScrollToItem(messages.lastIndex)
    }
}

private fun readHasReplay(hasReplay: State<Boolean>): Boolean = hasReplay.value

/**
 * The selection is cleared first, so the task's selected state is gone before the callback
 * receives its `conversationId`.
 */
private fun openTask(
    onOpenTask: (String?) -> Unit,
    task: PersonalTask,
    selectedTask: MutableState<String?>
) {
    writeSelectedTask(selectedTask, null)
    onOpenTask(task.conversationId)
}

private fun stopTask(runtime: PersonalRuntime, task: PersonalTask) {
    runtime.stop(task.id)
}

/**
 * Replaying also clears the selection. It stores the task's `conversationId`, not its `id`, in the
 * replay slot.
 */
private fun replayTask(
    task: PersonalTask,
    selectedTask: MutableState<String?>,
    replayTask: MutableState<String?>
) {
    writeSelectedTask(selectedTask, null)
    writeReplayTask(replayTask, task.conversationId)
}

/**
 * Both error sources are reset: first the local send error, then the runtime's own error.
 */
private fun clearSendError(runtime: PersonalRuntime, sendError: MutableState<String?>) {
    writeSendError(sendError, null)
    runtime.clearError()
}

/*
 * Draws a full-width filled card with a secondary-colored label stacked over a markdown body.
 * Theme colors, shapes, spacing and type come from the Mika theme objects, and the function is
 * private to this file.
 */
// Card-style section: a label above a block of markdown text.
@Composable
private fun PersonalTaskSection(label: String, body: String) {
    val c = MikaTheme.colors
    // Background comes before padding, so the fill covers the whole card and only the content is
    // inset by s16.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.fill, MikaShapes.card)
            .padding(MikaSpace.s16),
        verticalArrangement = Arrangement.spacedBy(MikaSpace.s8),
    ) {
        Text(label, color = c.ink2, style = MikaType.label)
        // copy gives the body the ink color without changing the shared MikaType.body style, in
        // contrast to the label's ink2.
        MarkdownText(body, MikaType.body.copy(color = c.ink))
    }
}
