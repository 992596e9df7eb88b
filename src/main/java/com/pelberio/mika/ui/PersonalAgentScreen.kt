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
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.personal.PersonalTask
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.personal.PersonalPhonePreview
import com.pelberio.mika.personal.PersonalRuntime
import com.pelberio.mika.ui.theme.MikaSpace
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.voice.HoldToTalk
import com.pelberio.mika.voice.VoiceSource
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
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
            { openingPreview = it; replayTask = it.conversationId },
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
                    val day = Instant.ofEpochSecond(message.createdAt).atZone(zone).toLocalDate()
                    val previous = messages.getOrNull(index - 1)
                    // A client value such as "task:abc" links the row to the task whose id is
                    // "abc". The row is clickable only if that task is still in state.tasks.
                    val task = message.client.takeIf { it.startsWith("task:") }
                        ?.let { client -> state.tasks.firstOrNull { it.id == client.substringAfter("task:") } }
                    Column(
                        if (task != null) Modifier.clickable { selectedTask = task.id } else Modifier,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // createdAt is in epoch seconds. A date line appears above the first
                        // message and wherever the local date differs from the previous message's
                        // date.
                        if (previous == null || Instant.ofEpochSecond(previous.createdAt).atZone(zone).toLocalDate() != day)
                            Text(day.format(dayFormat), Modifier.fillMaxWidth(), textAlign = TextAlign.Center, color = c.textPlaceholder, fontSize = 13.sp)
                        val time = Instant.ofEpochSecond(message.createdAt).atZone(zone).format(DateTimeFormatter.ofPattern("HH:mm"))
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
            { runtime.cancel(task.id) },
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
