/*
 * The open card over other apps. A handle row (its bounds are reported so only it drags the
 * card) with the title, a menu and close; then the body for the card's view: a run's detail with
 * its live screen and the buttons its state needs, the chat thread of a conversation, or the
 * kept web page; and at the bottom the input the card takes, as a hint that opens the input
 * sheet or as the sheet itself with its draft, screenshot and follow-up mode.
 */
package com.pelberio.mika.capsule

import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.FollowUpMode
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaTextField
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.components.cardSurface
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

@Composable
internal fun CapsuleCard(
    view: CardView,
    preview: Bitmap?,
    zoomed: Boolean,
    actions: CardActions,
    elapsed: @Composable (Long?) -> String?,
    answering: CardInputUi,
    input: ChatThread?,
    height: Dp,
    onHandleOffChanged: (Rect) -> Unit,
    queued: Int,
    onOpen: () -> Unit,
) {
    // The same theme colour set is read at the top of each composable in this file; `c.ink`,
    // `c.ink2` and `c.ink3` are used for main text, secondary text and hints.
    val c = MikaTheme.colors
    // The outer padding comes before `cardSurface`, so the surface is inset by `capsuleShadowRoom`
    // on every side. The height cap applies only when the caller passes a real `height`; with
    // `Dp.Unspecified` the card grows with its content.
    Column(
        Modifier
            .padding(capsuleShadowRoom.dp)
            .width(CARD_WIDTH)
            .then(if (height != Dp.Unspecified) Modifier.heightIn(max = height) else Modifier)
            .cardSurface(c)
            .clip(MikaShapes.card)
            .testTag("capsule-card"),
    ) {
        // The header, scrolling body and input stack top to bottom. Only the body scrolls, so the
        // handle row and the input stay in view when the card hits its height cap.
        Header(view, actions, onOpen, onHandleOffChanged)
        // `weight(1f, fill = false)` lets the body shrink to leave room for the header and input
        // under a height cap. It does not stretch the body when its content is short.
        // `verticalScroll` then scrolls whatever no longer fits.
        Column(
            Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The body is chosen by the kind of view. `input` is handed only to `Chat`, and
            // `preview` and `zoomed` only to the views that can show the live screen.
            when (view) {
                is CardView.Detail -> Detail(view, preview, zoomed, actions, elapsed)
                is CardView.Chat -> Chat(view, input, actions, elapsed)
                is CardView.Kept -> Kept(preview, zoomed, actions)
            }
        }
        // `Input` draws nothing for a view that takes no input, so the card then ends with its
        // body.
        Input(view, answering, actions, queued)
    }
}

/**
 * The row reports its bounds each time it is placed, so the caller always holds the current handle
 * area. The `menu` flag is local to this header and starts closed.
 */
@Composable
private fun Header(view: CardView, actions: CardActions, onOpen: () -> Unit, onHandle: (Rect) -> Unit) {
    val c = MikaTheme.colors
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .onGloballyPositioned { p ->
                val b = p.boundsInWindow()
                // Window bounds are floats; `toInt` truncates each edge, so a left edge of 12.7
                // becomes 12.
                onHandle(Rect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt()))
            }
            .padding(start = 16.dp, end = 4.dp, top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes the leftover width with `weight(1f)`, so the two icon buttons keep their
        // size. A long title is cut to one line with an ellipsis.
        Text(
            CapsuleVoice.title(view),
            Modifier.weight(1f),
            color = c.ink,
            style = MikaType.bodyStrong,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The `Box` anchors the dropdown to the more button, so the menu opens at that button.
        Box {
            BarIconButton(MikaIcons.more, tr(R.string.more), { menu = true })
            // Each item closes the menu before calling its action, so the menu is already
            // dismissed when the action runs.
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { Text(tr(R.string.capsule_menu_open)) }, onClick = { menu = false; onOpen() })
                DropdownMenuItem(text = { Text(tr(R.string.teach_title)) }, onClick = { menu = false; actions.teach() })
                DropdownMenuItem(text = { Text(tr(R.string.capsule_menu_hide)) }, onClick = { menu = false; actions.hideCapsule() })
                DropdownMenuItem(text = { Text(tr(R.string.quit_title)) }, onClick = { menu = false; actions.askQuit() })
            }
        }
        // Close only calls `collapse`; the card's view and draft are left for the caller to keep
        // or drop.
        BarIconButton(MikaIcons.close, tr(R.string.capsule_close), actions::collapse)
    }
}

@Composable
private fun Detail(
    view: CardView.Detail,
    preview: Bitmap?,
    zoomed: Boolean,
    actions: CardActions,
    elapsed: @Composable (Long?) -> String?,
) {
    val c = MikaTheme.colors
    val run = view.run.run
    val key = run.key
    val state = run.state
    // The status line and elapsed time come first; `statusLine` maps the run's state to a short
    // label.
    Text(statusLine(run), color = c.ink2, style = MikaType.caption)
    // The elapsed time shows only while the run is unfinished and only when `elapsed` returns
    // text; for a null result nothing is drawn.
    if (!run.finished) elapsed(run.startedAt)?.let { Text(it, color = c.ink3, style = MikaType.hint) }
    // The body text follows the state. A running task shows its narration, or else the label of
    // the last activity of its exchange; if both are null, no text appears. Failures are drawn in
    // the `bad` colour.
    when (state) {
        is TaskState.WaitingTakeover -> Text(state.message, color = c.ink, style = MikaType.body)
        is TaskState.WaitingInput -> Text(state.prompt, color = c.ink, style = MikaType.body)
        is TaskState.WaitingConfirmation -> Text(state.request.detail, color = c.ink, style = MikaType.body)
        is TaskState.Succeeded -> Text(state.answer, color = c.ink, style = MikaType.body)
        is TaskState.Failed -> Text(state.reason, color = c.bad, style = MikaType.body)
        is TaskState.Running -> (state.narration ?: run.exchange?.activities?.lastOrNull()?.label)
            ?.let { Text(it, color = c.ink, style = MikaType.body) }
        else -> {}
    }
    // Only progress and takeover content show the screen, per `CapsuleCards.showsScreen`;
    // question, confirmation and result cards leave it out.
    if (CapsuleCards.showsScreen(view.content)) Screen(preview, zoomed, actions)
    // The state's own buttons come first, then Stop or Open in Mika, all in one row.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        when (state) {
            is TaskState.WaitingTakeover ->
                MikaButton(tr(R.string.action_take_over), onClick = { actions.takeOver(key) }, size = ButtonSize.Small)
            is TaskState.WaitingConfirmation -> {
                // Allow and Deny pass the request's `hashCode`, not the request itself. Both
                // buttons get the value computed once in this composition.
                val request = state.request.hashCode()
                MikaButton(tr(R.string.decision_allow), onClick = { actions.approve(key, request) }, size = ButtonSize.Small)
                MikaButton(tr(R.string.decision_deny), onClick = { actions.decline(key, request) }, kind = ButtonKind.Secondary, size = ButtonSize.Small)
            }
            is TaskState.WaitingInput -> state.options.orEmpty().take(3).forEach { option ->
                MikaButton(option, onClick = { actions.answer(key, option) }, kind = ButtonKind.Tonal, size = ButtonSize.Small)
            }
            is TaskState.Held -> MikaButton(tr(R.string.chat_continue), onClick = { actions.resume(key) }, size = ButtonSize.Small)
            else -> {}
        }
        // An unfinished run offers Stop. A finished run instead offers opening its conversation in
        // Mika, by `conversationId`.
        if (!run.finished) {
            MikaButton(tr(R.string.chat_stop), onClick = { actions.stop(key) }, kind = ButtonKind.Text, size = ButtonSize.Small)
        } else {
            MikaButton(tr(R.string.capsule_open_in_mika), onClick = { actions.openMika(run.conversationId) }, kind = ButtonKind.Text, size = ButtonSize.Small)
        }
    }
}

@Composable
private fun Chat(view: CardView.Chat, thread: ChatThread?, actions: CardActions, elapsed: @Composable (Long?) -> String?) {
    val c = MikaTheme.colors
    // New chat shows when the view targets a conversation, is not already fresh and has no run
    // attached. Back to last chat shows while fresh. In every other case neither button appears.
    if (view.target != null && !view.fresh && view.run == null) {
        MikaButton(tr(R.string.chat_new), onClick = { actions.freshChat(true) }, kind = ButtonKind.Text, size = ButtonSize.Small)
    } else if (view.fresh) {
        MikaButton(tr(R.string.capsule_back_to_last_chat), onClick = { actions.freshChat(false) }, kind = ButtonKind.Text, size = ButtonSize.Small)
    }
    // With no thread or no panels, a single empty-state line is shown and the function returns.
    // The text depends on whether a target conversation exists. Load earlier and the panels are
    // then skipped.
    if (thread == null || thread.panels.isEmpty()) {
        Text(if (view.target == null) tr(R.string.capsule_empty_new) else tr(R.string.capsule_empty_thread), color = c.ink2, style = MikaType.body)
        return
    }
    // Load earlier appears only when the thread says older turns exist.
    if (thread.earlier) {
        MikaButton(tr(R.string.capsule_earlier), onClick = actions::loadEarlier, kind = ButtonKind.Text, size = ButtonSize.Small)
    }
    // Panels are drawn in list order. A past turn shows the user's text as a bubble, its outcome
    // and its places. A live run shows its goal, status, elapsed time, a saving hint, places, each
    // steer as a user bubble, and Stop while unfinished.
    thread.panels.forEach { panel ->
        when (panel) {
            is ThreadPanel.Past -> {
                Bubble(panel.turn.turn.userText)
                Text(panel.turn.turn.outcome, color = c.ink, style = MikaType.body)
                Places(panel.turn.places)
            }
            is ThreadPanel.Live -> {
                val run = panel.run.run
                Bubble(run.goal)
                Text(statusLine(run), color = c.ink2, style = MikaType.caption)
                if (!run.finished) elapsed(run.startedAt)?.let { Text(it, color = c.ink3, style = MikaType.hint) }
                if (panel.summarizing) Text(tr(R.string.capsule_saving_result), color = c.ink3, style = MikaType.hint)
                Places(panel.places)
                // Steers the user sent during the run are drawn as user bubbles after the places
                // line.
                run.steers.forEach { Bubble(it.text) }
                if (!run.finished) {
                    MikaButton(tr(R.string.chat_stop), onClick = { actions.stop(run.key) }, kind = ButtonKind.Text, size = ButtonSize.Small)
                }
            }
        }
    }
}

/**
 * The kept-page view always tries to draw the screen, without the `showsScreen` check that
 * `Detail` uses. `Screen` still draws nothing without a usable preview.
 */
@Composable
private fun Kept(preview: Bitmap?, zoomed: Boolean, actions: CardActions) {
    val c = MikaTheme.colors
    Text(tr(R.string.capsule_kept_page), color = c.ink2, style = MikaType.body)
    Screen(preview, zoomed, actions)
    MikaButton(tr(R.string.capsule_close_page), onClick = actions::closeKeptPage, kind = ButtonKind.Secondary, size = ButtonSize.Small)
}

/** The live screen; a tap zooms it in or out. */
@Composable
private fun Screen(preview: Bitmap?, zoomed: Boolean, actions: CardActions) {
    // A missing or recycled bitmap leaves no image at all, not an empty frame, so the preview can
    // safely be null between frames.
    val frame = preview?.takeIf { !it.isRecycled } ?: return
    // Keyed on the bitmap instance, so the `ImageBitmap` wrapper is rebuilt only when a new frame
    // arrives.
    val image = remember(frame) { frame.asImageBitmap() }
    // The zoom state belongs to the caller: a tap asks for `!zoomed`, and the height switches
    // between 420 dp and 180 dp only when the new value comes back. The image fits inside that
    // height without cropping.
    Image(
        image,
        tr(R.string.capsule_phone_screen),
        Modifier
            .fillMaxWidth()
            .height(if (zoomed) 420.dp else 180.dp)
            .clip(MikaShapes.tile)
            .clickable { actions.zoom(!zoomed) },
        contentScale = ContentScale.Fit,
    )
}

@Composable
private fun Bubble(text: String) {
    val c = MikaTheme.colors
    // The full-width `Box` with `CenterEnd` pushes the bubble to the right edge, so user text sits
    // on the right as in a chat.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        Text(
            text,
            Modifier.background(c.userBubble, MikaShapes.tile).padding(horizontal = 10.dp, vertical = 6.dp),
            color = c.ink,
            style = MikaType.body,
        )
    }
}

@Composable
private fun Places(places: List<String>) {
    // An empty list draws nothing. Otherwise the places form one hint line, so ["Maps", "Chrome"]
    // reads "Maps · Chrome".
    if (places.isEmpty()) return
    Text(places.joinToString(" · "), color = MikaTheme.colors.ink3, style = MikaType.hint)
}

@Composable
private fun Input(view: CardView, ui: CardInputUi, actions: CardActions, queued: Int) {
    val c = MikaTheme.colors
    // Nothing is drawn when the view takes no input (the kept page) or when its input has no kind
    // (takeover and confirmation details). For those, even the queued count is hidden.
    val input = CapsuleCards.input(view) ?: return
    val kind = input.kind ?: return
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The queued count shows only when above zero; with 3 queued it fills the `capsule_queued`
        // text with 3.
        if (queued > 0) Text(tr(R.string.capsule_queued, queued), color = c.ink3, style = MikaType.hint)
        // While the sheet is closed, the input is a one-line pill showing the draft, or the hint
        // when the draft is blank. A tap opens the sheet. `return@Column` ends the column's
        // content here, so none of the sheet below is drawn.
        if (!ui.open) {
            Text(
                ui.draft.ifBlank { input.hint },
                Modifier
                    .fillMaxWidth()
                    .clip(MikaShapes.pill)
                    .background(c.fill)
                    .clickable(onClick = actions::openInput)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = if (ui.draft.isBlank()) c.ink3 else c.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            return@Column
        }
        // The now/after choice appears only for steering. Index 1 means `Queue` and index 0 means
        // `Steer`, both when reading the mode and when setting it.
        if (kind == CardInputKind.Steer) {
            SegmentedControl(
                options = listOf(tr(R.string.capsule_mode_now), tr(R.string.capsule_mode_after)),
                selected = if (ui.followUpMode == FollowUpMode.Queue) 1 else 0,
                onSelect = { actions.setFollowUpMode(if (it == 1) FollowUpMode.Queue else FollowUpMode.Steer) },
            )
        }
        // An attached screenshot shows as a cropped 56 dp thumbnail with a Remove button. A
        // recycled thumbnail is skipped.
        ui.screen?.thumb?.takeIf { !it.isRecycled }?.let { thumb ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Image(thumb.asImageBitmap(), tr(R.string.capsule_screenshot), Modifier.size(56.dp).clip(MikaShapes.tile), contentScale = ContentScale.Crop)
                MikaButton(tr(R.string.capsule_remove), onClick = actions::dropScreen, kind = ButtonKind.Text, size = ButtonSize.Small)
            }
        }
        // The field takes focus as soon as the sheet opens, and each edit goes back through
        // `actions.draft`.
        MikaTextField(ui.draft, actions::draft, Modifier.fillMaxWidth(), placeholder = input.hint, autoFocus = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            BarIconButton(MikaIcons.photo, tr(R.string.capsule_add_screen), actions::captureScreen)
            // The empty weighted `Box` pushes Send to the right end of the row.
            Box(Modifier.weight(1f))
            // Send is enabled with non-blank text or an attached screenshot, so a blank draft with
            // a screenshot can still be sent.
            MikaButton(tr(R.string.capsule_send), onClick = actions::send, size = ButtonSize.Small, enabled = ui.draft.isNotBlank() || ui.screen != null)
        }
    }
}

/** One line saying where the run stands. */
private fun statusLine(run: CapsuleRun): String = when (val s = run.state) {
    is TaskState.WaitingTakeover -> tr(R.string.takeover_title)
    is TaskState.WaitingInput -> tr(R.string.input_title)
    is TaskState.WaitingConfirmation -> tr(R.string.capsule_status_needs_ok)
    is TaskState.Held -> s.reason.why
    is TaskState.Succeeded -> tr(R.string.task_done)
    is TaskState.Failed -> tr(R.string.capsule_status_failed)
    // `Cancelled` is matched as a single value, not with `is`. Any state not listed, `Running`
    // included, reads as working.
    TaskState.Cancelled -> tr(R.string.task_stopped)
    else -> tr(R.string.chat_working)
}

/**
 * The card has a fixed width; only its height is capped by the caller.
 */
private val CARD_WIDTH = 340.dp
