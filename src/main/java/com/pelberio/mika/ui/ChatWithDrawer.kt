/*
 * The chat and the personal agent sit inside a side drawer: a new-chat button, a search over the
 * conversations (titles at once, then the turns off the main thread), the conversation list, and
 * the entries to the other pages. The list is read again whenever the store reports a change.
 * Coming back from a page opened here reopens the drawer; a navigation reset closes it.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.background
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationSearch
import com.pelberio.mika.chat.ConversationSummary
import com.pelberio.mika.chat.SearchHit
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.SearchField
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wraps content in a modal drawer and gives it a lambda that opens the drawer. reopenDrawer and
 * resetSerial are one-way requests from the caller: each is acted on once, and then acknowledged
 * through onDrawerReopened or onResetHandled so the caller can clear or advance its own state.
 */
@Composable
fun ChatWithDrawer(
    chat: ChatViewModel,
    startState: Prerequisites.Check,
    reduceMotion: Boolean,
    conversations: () -> List<ConversationSummary>,
    conversationChanges: StateFlow<Long>,
    conversationTitle: (String) -> String?,
    search: ConversationSearch,
    openPlans: () -> Unit,
    openMemory: () -> Unit,
    openBrowser: () -> Unit,
    openFiles: () -> Unit,
    openScreens: () -> Unit,
    openSettings: () -> Unit,
    openAbout: () -> Unit,
    drawerDot: Boolean,
    reopenDrawer: Boolean,
    onDrawerReopened: () -> Unit,
    openPersonal: () -> Unit,
    onResetHandled: () -> Unit,
    resetSerial: Int,
    content: @Composable (openDrawer: () -> Unit) -> Unit,
) {
    val drawer = rememberDrawerState(DrawerValue.Closed)
    // Click handlers and the content's openDrawer run the drawer's suspend calls (snapTo, close)
    // in this composition-bound scope.
    val scope = rememberCoroutineScope()
    val c = MikaTheme.colors
    // Back from a page opened in the drawer shows the drawer again, without animation.
    LaunchedEffect(reopenDrawer) {
        // The effect reruns only when the flag changes, so the caller has to reset it after the
        // acknowledgement before another reopen can take effect.
        if (reopenDrawer) {
            drawer.snapTo(DrawerValue.Open)
            // Called after the snap finishes, so the caller learns of it only once the drawer is
            // already open.
            onDrawerReopened()
        }
    }
    // A reset lands on the chat itself, so the drawer closes.
    LaunchedEffect(resetSerial) {
        // 0 means no reset has been asked for. Each new serial (1, 2, 3…) changes the effect key
        // and closes the drawer again.
        if (resetSerial > 0) {
            drawer.snapTo(DrawerValue.Closed)
            onResetHandled()
        }
    }
    val changes by conversationChanges.collectAsState()
    // conversations() runs during composition, but only when the change stamp takes a new value.
    // Other recompositions reuse the cached list.
    val all = remember(changes) { conversations() }
    // rememberSaveable keeps a typed query across configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    // Title matches show at once; the full search over the turns replaces them when it is done.
    val hits by produceState<List<SearchHit>?>(null, query, all) {
        // A blank query yields null, which the list below reads as "show every conversation".
        // Otherwise the quick title matches appear before the slower search starts.
        value = if (query.isBlank()) null else search.titleMatches(query, all)
        // produceState restarts when query or all changes and cancels the running block, so a
        // search that is still in flight for an older query never overwrites a newer result.
        if (query.isNotBlank()) value = withContext(Dispatchers.IO) { search.search(query, all).hits }
    }
    // The open conversation's id, used only to highlight its row.
    val current = chat.ui.collectAsState().value.conversationId
    // Every entry closes the drawer before it acts; the page entries mark their push as coming
    // from the drawer, so back brings it back.
    fun act(action: () -> Unit): () -> Unit = {
        scope.launch { if (reduceMotion) drawer.snapTo(DrawerValue.Closed) else drawer.close() }
        action()
    }
    // gesturesEnabled follows isOpen, so an open drawer can be swiped shut, but a swipe on the
    // content never opens it; only openDrawer or a reopen request does.
    ModalNavigationDrawer(
        drawerState = drawer,
        gesturesEnabled = drawer.isOpen,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = c.bg) {
                Column(Modifier.fillMaxHeight().statusBarsPadding().testTag("chat-drawer")) {
                    SearchField(
                        value = query,
                        onValueChange = { query = it },
                        hint = stringResource(R.string.search),
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                    // weight(1f) gives the list all the height left over, so the page entries
                    // below stay pinned at the bottom of the sheet.
                    LazyColumn(Modifier.weight(1f)) {
                        // Both entries share one list item, so they scroll away together with the
                        // conversations.
                        item {
                            DrawerEntry(MikaIcons.plus, stringResource(R.string.chat_new), act { chat.newConversation() })
                            DrawerEntry(MikaIcons.spark, stringResource(R.string.drawer_personal), act(openPersonal))
                        }
                        // With no query, each conversation is wrapped in a SearchHit, so both
                        // cases share one row layout.
                        val shown = hits ?: all.map { SearchHit(it) }
                        // Keys are conversation ids, so each id must appear only once in shown;
                        // LazyColumn rejects a key that is used twice.
                        items(shown, key = { it.conversation.id }) { hit ->
                            val id = hit.conversation.id
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable(onClick = act { chat.openConversation(id) })
                                    .background(if (id == current) c.accentSoft else c.bg)
                                    .padding(horizontal = 20.dp, vertical = 10.dp),
                            ) {
                                // The title lookup wins when it returns non-null; otherwise the
                                // row falls back to the title stored in the summary.
                                Text(
                                    conversationTitle(id) ?: hit.conversation.title,
                                    color = c.ink, style = MikaType.body, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // Only hits that carry a snippet get the second line, clipped to
                                // two lines.
                                hit.snippet?.let {
                                    Text(it, color = c.ink3, style = MikaType.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                    // These page entries sit outside the LazyColumn, so they are always visible
                    // whatever the list length.
                    DrawerEntry(MikaIcons.clock, stringResource(R.string.drawer_plans), act(openPlans))
                    DrawerEntry(MikaIcons.book, stringResource(R.string.drawer_memory), act(openMemory))
                    DrawerEntry(MikaIcons.globe, stringResource(R.string.drawer_browser), act(openBrowser))
                    DrawerEntry(MikaIcons.doc, stringResource(R.string.file_library_title), act(openFiles))
                    DrawerEntry(MikaIcons.screens, stringResource(R.string.drawer_screens), act(openScreens))
                    DrawerEntry(MikaIcons.gear, stringResource(R.string.settings_title), act(openSettings))
                    // Only the About entry can show the dot, driven by drawerDot.
                    DrawerEntry(MikaIcons.info, stringResource(R.string.about_title), act(openAbout), dot = drawerDot)
                }
            }
        },
    ) {
        // openChatDrawer suspends, so it is launched in the scope rather than called directly from
        // the content's callback.
        content { scope.launch { openChatDrawer(reduceMotion, drawer) } }
    }
}

/** One drawer entry; [dot] marks something new behind it, such as an update. */
@Composable
private fun DrawerEntry(icon: ImageVector, title: String, onClick: () -> Unit, dot: Boolean = false) {
    ListRow(icon = icon, title = title, first = true, onClick = onClick) {
        // The 8 dp circle sits in the row's trailing slot, vertically centred, and is composed
        // only when dot is true.
        if (dot) Box(Modifier.size(8.dp).background(MikaTheme.colors.bad, CircleShape).align(Alignment.CenterVertically))
    }
}
