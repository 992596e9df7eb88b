/*
 * "Ask about this page" in the browser. PageChat is the assistant behind it, one per browser
 * screen: it opens and closes the ask bar, holds the typed question and the selected text it
 * quotes, and sends a question as a task in its own conversation. Before the task starts, the page
 * on screen is lent to that conversation, so the run works on the page the user is reading; the
 * message carries the page's title and address (AttachedPage) and the quoted selection. The
 * conversation's turns are read back as the question-and-answer lines the overlay shows. The
 * overlay floats over the page (a button to ask while the bar is closed, the talk while it is
 * open); the ask bar sits under the page.
 */
package com.pelberio.mika.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.browser.PageAskMode
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.MIcon
import com.pelberio.mika.ui.components.cardSurface
import com.pelberio.mika.ui.components.floatShadow
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val ASK: String get() = tr(R.string.browser_ask_mika)
private val ASK_HINT: String get() = tr(R.string.browser_ask_hint)
private val SEND: String get() = tr(R.string.browser_ask_send)

/** 「问问这页」的助手：一个浏览器画面一个。 */
class PageChat(
    private val context: Context,
    private val browser: UserBrowser,
    private val scope: CoroutineScope,
) {
    /** A question and its answer; the answer is null while Mika still works on it. */
    data class Line(val question: String, val answer: String?)

    var mode by mutableStateOf(PageAskMode.Hidden)
        private set

    /** The question being typed. */
    var input by mutableStateOf("")

    /** Selected page text the next question quotes, if any. */
    var quote by mutableStateOf<String?>(null)
        private set

    /** The talk so far: answered turns, then the questions still waiting. */
    var lines by mutableStateOf<List<Line>>(emptyList())
        private set

    private var conversationId: String? = null
    private var answered: List<Line> = emptyList()
    private var waiting: List<String> = emptyList()
    private var watch: Job? = null
    private var pageUrl: String? = null

    /** The screen shows [url] now (null: the start page). The quote belonged to the old page. */
    fun onPage(url: String?) {
        if (url == pageUrl) return
        pageUrl = url
        quote = null
        if (url == null) {
            // Back on the start page: the talk ends with the page it was about.
            mode = PageAskMode.Hidden
            watch?.cancel()
            watch = null
            conversationId = null
            answered = emptyList()
            waiting = emptyList()
            lines = emptyList()
        }
    }

    fun open() {
        mode = PageAskMode.Bar
    }

    fun close() {
        mode = PageAskMode.Hidden
    }

    /** Asks about the selected [text]: the bar opens with it quoted. */
    fun askAbout(text: String) {
        quote = text
        mode = PageAskMode.Bar
    }

    fun dropQuote() {
        quote = null
    }

    /** Sends the typed question about the page on screen; false when there is nothing to send. */
    fun send(): Boolean {
        val words = input.trim()
        val page = browser.page.value ?: return false
        if (words.isEmpty()) return false
        val store = ConversationStore.shared(context)
        val id = conversationId ?: store.newConversation().also {
            conversationId = it
            follow(store, it)
        }
        // The run claims the lent page instead of opening a tab of its own.
        if (!browser.lendPage(id)) return false
        val asked = QuoteMessage.compose(quote?.let { QuoteMessage.Quote(QuoteMessage.From.User, it) }, words)
        TaskService.start(context, AttachedPage.compose(AttachedPage.Page(page.title, page.url), asked), id)
        waiting = waiting + words
        publish()
        input = ""
        quote = null
        return true
    }

    /** Reads the conversation's turns whenever the store changes. */
    private fun follow(store: ConversationStore, id: String) {
        watch?.cancel()
        watch = scope.launch {
            var seen = -1
            store.changes.collect {
                val turns = withContext(Dispatchers.IO) { store.turns(id) }
                if (conversationId != id) return@collect
                answered = turns.map(::lineOf)
                // A new turn means the run ended; the questions it took in are answered with it.
                if (seen >= 0 && turns.size > seen) waiting = emptyList()
                seen = turns.size
                publish()
            }
        }
    }

    private fun publish() {
        lines = answered + waiting.map { Line(it, null) }
    }

    private fun lineOf(turn: Turn): Line {
        val question = QuoteMessage.words(AttachedPage.words(turn.userText))
        val answer = turn.outcome.ifBlank { turn.result.orEmpty() }
        return Line(question, answer)
    }
}

/**
 * Floats over the page: while the bar is closed, a button that opens it; while it is open, the
 * talk about the page [name] (titled [title]).
 */
@Composable
fun BoxScope.PageAskOverlay(chat: PageChat, name: String, title: String) {
    val c = MikaTheme.colors
    if (chat.mode == PageAskMode.Hidden) {
        Row(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp)
                .floatShadow(c, MikaShapes.pill)
                .clip(MikaShapes.pill)
                .background(c.surface)
                .clickable(role = Role.Button, onClick = chat::open)
                .padding(horizontal = 14.dp, vertical = 10.dp)
                .testTag("page-ask-open"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            MIcon(MikaIcons.spark, null, Modifier.size(MikaSize.smallIcon), c.accent)
            Text(ASK, color = c.ink, style = MikaType.caption)
        }
        return
    }
    val lines = chat.lines
    if (lines.isEmpty()) return
    Column(
        Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .padding(12.dp)
            .floatShadow(c, MikaShapes.card)
            .cardSurface(c)
            .testTag("page-ask-talk"),
    ) {
        Row(Modifier.fillMaxWidth().padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(name, color = c.ink, style = MikaType.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (title.isNotBlank() && title != name) {
                    Text(title, color = c.ink3, style = MikaType.hint, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            BarIconButton(MikaIcons.close, tr(R.string.pip_close), chat::close)
        }
        val scroll = rememberScrollState()
        // The newest line stays in view.
        LaunchedEffect(lines.size, lines.lastOrNull()?.answer) { scroll.animateScrollTo(scroll.maxValue) }
        Column(
            Modifier
                .heightIn(max = 260.dp)
                .verticalScroll(scroll)
                .padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            lines.forEach { line ->
                Text(
                    line.question,
                    Modifier
                        .align(Alignment.End)
                        .background(c.userBubble, MikaShapes.tile)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = c.ink,
                    style = MikaType.caption,
                )
                Text(
                    line.answer ?: tr(R.string.chat_working),
                    color = if (line.answer == null) c.ink3 else c.ink,
                    style = MikaType.caption,
                )
            }
        }
    }
}

/** The ask bar under the page: the quoted selection, the question field, send and close. */
@Composable
fun PageAskBar(chat: PageChat, modifier: Modifier = Modifier) {
    val c = MikaTheme.colors
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    Column(modifier.fillMaxWidth().background(c.surface).testTag("page-ask-bar")) {
        chat.quote?.let { q ->
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "“${q.replace('\n', ' ')}”",
                    Modifier.weight(1f),
                    color = c.ink3,
                    style = MikaType.hint,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                BarIconButton(MikaIcons.close, tr(R.string.browser_remove), chat::dropQuote)
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 40.dp)
                    .background(c.fill, MikaShapes.pill)
                    .padding(horizontal = 14.dp, vertical = 9.dp),
            ) {
                if (chat.input.isEmpty()) Text(ASK_HINT, color = c.ink3, style = MikaType.body, maxLines = 1)
                BasicTextField(
                    value = chat.input,
                    onValueChange = { chat.input = it },
                    textStyle = MikaType.body.copy(color = c.ink, textDirection = TextDirection.Content),
                    cursorBrush = SolidColor(c.accent),
                    maxLines = 4,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { chat.send() }),
                    modifier = Modifier.fillMaxWidth().focusRequester(focus).testTag("page-ask-input"),
                )
            }
            BarIconButton(Icons.AutoMirrored.Filled.Send, SEND, { chat.send() }, enabled = chat.input.isNotBlank())
            BarIconButton(MikaIcons.close, tr(R.string.pip_close), chat::close)
        }
    }
}
