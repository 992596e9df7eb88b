/*
 * Assembles the file library screen's data. loadLibraryData reads the file snapshot and
 * conversation titles, keeping whatever succeeds, and fileLibraryTarget turns a file's source into
 * a chat destination.
 */
package com.pelberio.mika.ui

import android.content.Context
import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.ConversationSummary
import com.pelberio.mika.chat.FileLibrarySnapshot
import com.pelberio.mika.chat.FileSource
import com.pelberio.mika.chat.LibraryFile
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.ActionSheet
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.SearchField
import com.pelberio.mika.ui.components.SheetAction
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val LibraryTitleStyle = TextStyle(
    fontSize = 26.sp,
    lineHeight = 32.sp,
    letterSpacing = (-0.4).sp,
    fontWeight = FontWeight.SemiBold,
)

/**
 * Input files point at their exact message by turn and steer index; other files point at the
 * turn's files.
 */
internal fun fileLibraryTarget(source: FileSource, input: Boolean): ChatTarget =
    if (input) {
        ChatTarget.Message(source.turnIndex, source.steerIndex)
    } else {
        ChatTarget.Files(source.turnIndex)
    }

internal fun loadLibraryData(
    snapshot: () -> FileLibrarySnapshot,
    titles: () -> Map<String, String>?,
    draftTitles: Map<String, String>,
    fallbackTitle: (String) -> String?,
): LibraryLoadResult {
    var hasReadFailures = false

    // Runs one read; a failure marks the result as partial instead of aborting the load.
    fun <T> readOrNull(read: () -> T): T? {
        return try {
            read()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled load is not reported as a partial read.
            throw e
        } catch (e: Exception) {
            hasReadFailures = true
            null
        }
    }

    val data = readOrNull(snapshot)
    // Stored titles take precedence; drafts fill only ids missing from them, or replace them
    // entirely if the titles read fails.
    val names = readOrNull(titles)?.toMutableMap()
        ?: draftTitles.toMutableMap()
    for ((conversationId, title) in draftTitles) {
        names.putIfAbsent(conversationId, title)
    }
    data?.files?.forEach { file ->
        val conversationIds = when (file) {
            is LibraryFile.Input -> file.sources.map { it.source.conversationId }
            is LibraryFile.Output -> file.sources.map { it.source.conversationId }
        }.distinct()
        conversationIds.forEach { conversationId ->
            if (!names.containsKey(conversationId)) {
                // If the fallback throws or returns null, the raw conversation id is shown as the
                // title.
                names[conversationId] = readOrNull { fallbackTitle(conversationId) } ?: conversationId
            }
        }
    }
    // The load counts as partial if any local read failed or the snapshot reports its own read
    // failures.
    return LibraryLoadResult(
        data,
        names,
        hasReadFailures || data?.hasReadFailures == true,
    )
}

/*
 * Shows every file known to the conversation store as a searchable list grouped by day, and lets
 * the user preview, share, add to a chat draft, or open each file in its chat. Loading runs in
 * produceState on the IO dispatcher. It reruns whenever the store emits a change, the draft list
 * changes, or a retry bumps the revision counter. The loaded rows pass through three filters: name
 * query, conversation and source. The filtered rows drive the list, the counts and select-all.
 * Single-file actions go through an action sheet. Selection mode runs batch add or share with
 * shared progress. Outcomes surface through a set of mutually independent dialogs keyed off
 * nullable state.
 */
/**
 * The onAdded callback returns false when the target draft cannot be shown here, which raises the
 * saved-elsewhere notice. The onOpenSource callback returns false when opening failed. The
 * addBatch and shareBatch parameters default to LibraryFileActions and are used only by the
 * selection-mode batch paths. Single-row add and share always call LibraryFileActions directly.
 */
@Composable
fun FileLibraryScreen(
    chat: ChatViewModel,
    activeConversationId: String?,
    browseAllConversations: Boolean,
    back: () -> Unit,
    openConversation: (String) -> Boolean,
    openConversationAt: (String, ChatTarget) -> Boolean = { _, _ -> false },
    conversationStore: ConversationStore? = null,
    addBatch: suspend (Context, ChatViewModel, String, List<LibraryFileHandle>, (Int, Int) -> Unit) -> LibraryBatchOutcome =
        { context, viewModel, target, sources, progress ->
            LibraryFileActions.addAllToDraft(context, viewModel, target, sources, progress)
        },
    shareBatch: suspend (Context, List<LibraryFileHandle>, (Int, Int) -> Unit) -> LibraryShareOutcome =
        { context, sources, progress ->
            LibraryFileActions.shareAll(context, sources, progress)
        },
) {
    val vm = chat
    val initialConversation = activeConversationId
    val fromDrawer = browseAllConversations
    val onBack = back
    val onAdded = openConversation
    val onOpenSource = openConversationAt
    val context = LocalContext.current
    // Keyed on the parameter, so passing a different store swaps it out. With no store passed, the
    // shared instance for this context is used.
    val store = remember(conversationStore) { conversationStore ?: ConversationStore.shared(context) }
    val scope = rememberCoroutineScope()
    // Bumping this counter is the single way to force a reload. It is a produceState key, and the
    // store listener and every retry button increment it.
    var revision by remember { mutableIntStateOf(0) }
    // Reload the library whenever the store reports a change.
    LaunchedEffect(store) {
        // The collector lives as long as this store stays in composition. It is cancelled and
        // restarted if the store instance changes.
        store.changes.collect { revision++ }
    }
    val drafts by vm.draftConversations.collectAsState()
    // A null value means the load is still running and shows the loading note. A change to
    // revision or drafts cancels the running load and starts a new one, but it keeps the previous
    // value on screen until the new one arrives.
    val loaded by produceState<LibraryLoaded?>(null, revision, drafts) {
        value = try {
            withContext(Dispatchers.IO) { loadLibrary(store, vm, drafts) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a load superseded by a key change ends quietly
            // instead of being recorded as a failure.
            throw e
        } catch (e: Exception) {
            // Any other exception becomes an empty, failed result, which shows the load-failed
            // note with a retry button.
            LibraryLoaded(rows = emptyList(), titles = emptyMap(), partial = false, failed = true)
        }
    }
    var query by rememberSaveable { mutableStateOf("") }
    var conversation by rememberSaveable {
        // Opened from the drawer, the list starts unfiltered (null means all conversations).
        // Otherwise it starts filtered to initialConversation, or to an empty id when that is
        // null.
        mutableStateOf<String?>(if (fromDrawer) null else initialConversation ?: "")
    }
    // The source filter is 0 for all files, 1 for input files only, and 2 for output files only.
    var source by rememberSaveable { mutableIntStateOf(0) }
    var conversationMenu by remember { mutableStateOf(false) }
    var sourceMenu by remember { mutableStateOf(false) }
    // Holds the row waiting for the user to pick a target conversation in the single-file add
    // dialog. The dialog shows only while this is non-null.
    var choosing by remember { mutableStateOf<LibraryRow?>(null) }
    var actionsFor by remember { mutableStateOf<LibraryRow?>(null) }
    // Reads null while the availability check for the open sheet is running, then holds the result
    // of LibraryFileActions.isAvailable.
    var actionsAvailable by remember { mutableStateOf<Boolean?>(null) }
    var choosingBatch by remember { mutableStateOf(false) }
    // Marks an add or preview in flight. Row taps, back-out of selection and the batch buttons are
    // held off while it is set.
    var working by remember { mutableStateOf(false) }
    var shareWorking by remember { mutableStateOf(false) }
    // Progress is stored as done to total for the batch bar, and is reset to 0 to 0 whenever no
    // batch runs.
    var progress by remember { mutableStateOf(0 to 0) }
    // Holds a string resource id for the generic error dialog. A later error overwrites an earlier
    // one that has not been dismissed.
    var error by remember { mutableStateOf<Int?>(null) }
    var savedElsewhere by remember { mutableStateOf(false) }
    var selecting by rememberSaveable { mutableStateOf(false) }
    // Selection is held as a saveable list of row keys. It is turned into a set on every
    // recomposition for membership checks.
    var selectedList by rememberSaveable { mutableStateOf(emptyList<String>()) }
    var batchResult by remember { mutableStateOf<LibraryBatchResult?>(null) }
    var shareResult by remember { mutableStateOf<LibraryShareOutcome?>(null) }

    val selected = selectedList.toSet()
    val allRows = loaded?.rows ?: emptyList()
    // An empty or blank query matches every name, because contains("") is true. For example, the
    // query " pdf " is trimmed to "pdf" and matches "Report.PDF". For source 2, (2 == 1) == input
    // keeps only rows whose input is false.
    val rows = allRows.filter {
        it.name.contains(query.trim(), ignoreCase = true) &&
            (conversation == null || conversation in it.conversations) &&
            (source == 0 || (source == 1) == it.input)
    }
    val titles = loaded?.titles ?: emptyMap()
    // Keys come from the unfiltered rows. Pruning the selection therefore drops only files that
    // vanished from the library, not files hidden by the current filter.
    val rowKeys = allRows.map { it.key }

    fun exitSelection() {
        selecting = false
        selectedList = emptyList()
    }

    // Adds one row to the target's draft. The working flag is cleared in finally before the
    // outcome is inspected, so the error and notice dialogs appear with the screen already idle.
    // An exception or zero accepted files both count as failure. A successful add whose target
    // onAdded cannot show raises the saved-elsewhere notice instead.
    fun add(row: LibraryRow, target: String) {
        working = true
        scope.launch {
            val outcome = try {
                LibraryFileActions.addAllToDraft(context, vm, target, listOf(row.handle)) { _, _ -> }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            } finally {
                working = false
            }
            if (outcome == null || outcome.accepted == 0) {
                error = R.string.file_library_add_failed
            } else if (!onAdded(target)) {
                savedElsewhere = true
            }
        }
    }

    fun addSelected(target: String) {
        // Sources are taken from all rows rather than the filtered ones. Selected files hidden by
        // the current search or filter are still included.
        val sources = allRows.filter { it.key in selected }.map { it.handle }
        // This method refuses to start while any add or share runs, or when the selection maps to
        // no rows.
        if (working || shareWorking || sources.isEmpty()) return
        working = true
        progress = 0 to sources.size
        scope.launch {
            try {
                // The progress callback writes straight into Compose state, so the batch bar
                // redraws as each file completes.
                val outcome = addBatch(context, vm, target, sources) { done, total -> progress = done to total }
                // The target id is stored with the outcome so that the result dialog can later
                // hand it to onAdded.
                batchResult = LibraryBatchResult(outcome = outcome, targetId = target)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = R.string.file_library_add_failed
            } finally {
                working = false
                progress = 0 to 0
            }
        }
    }

    fun shareSelected() {
        // Shares selected files from all rows, hidden ones included, under the same guard as
        // addSelected. It has no catch block, but finally still clears shareWorking and progress.
        val sources = allRows.filter { it.key in selected }.map { it.handle }
        if (working || shareWorking || sources.isEmpty()) return
        shareWorking = true
        progress = 0 to sources.size
        scope.launch {
            try {
                shareResult = shareBatch(context, sources) { done, total -> progress = done to total }
            } finally {
                shareWorking = false
                progress = 0 to 0
            }
        }
    }

    // Asks for a target when opened from the drawer or without a starting conversation. Otherwise
    // it adds straight to initialConversation.
    fun chooseTarget() {
        if (working) return
        if (fromDrawer || initialConversation == null) {
            choosingBatch = true
        } else {
            addSelected(initialConversation)
        }
    }

    // Drop selections whose rows are gone; leave selection mode once nothing is left.
    LaunchedEffect(loaded != null, rowKeys) {
        // Nothing is pruned until the library has loaded at least once.
        if (loaded == null) return@LaunchedEffect
        if (selectedList.any { it !in rowKeys }) {
            selectedList = selectedList.filter { it in rowKeys }
        }
        // If the whole library empties while selecting, selection mode ends, since there is
        // nothing left to pick.
        if (selecting && rowKeys.isEmpty()) {
            selecting = false
            selectedList = emptyList()
        }
    }
    // In selection mode, back leaves selection, but while an add runs the press is consumed and
    // ignored. Outside selection mode, back leaves the screen.
    BackHandler {
        if (selecting) {
            if (!working) exitSelection()
        } else {
            onBack()
        }
    }
    val sourceLabel = stringResource(
        when (source) {
            1 -> R.string.file_library_input
            2 -> R.string.file_library_output
            else -> R.string.file_library_sources
        },
    )
    // A null filter reads as "all". A titled id shows its title. An id without a title, such as an
    // untitled initialConversation or the empty id, falls back to the "current" label.
    val conversationLabel = conversation?.let { titles[it] ?: stringResource(R.string.file_library_current) }
        ?: stringResource(R.string.file_library_all)

    PageBackground {
        Column(Modifier.fillMaxSize().navigationBarsPadding()) {
            if (selecting) {
                // The arguments are the selected count, whether every visible row is selected,
                // whether any row is visible, and the working flag. Select-all hands the current
                // set and the visible keys, never hidden ones, to LibrarySelection.toggleAll and
                // stores its result as a list.
                LibrarySelectionTopBar(
                    selectedList.size,
                    rows.isNotEmpty() && rows.all { it.key in selected },
                    rows.isNotEmpty(),
                    working,
                    { exitSelection() },
                    { selectedList = LibrarySelection.toggleAll(selectedList.toSet(), rows.map { it.key }).toList() },
                )
                // Selection mode hides the search and filter pills, so this line restates the
                // active filters and the visible file count.
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp)) {
                    Text(
                        "$conversationLabel \u00b7 $sourceLabel",
                        Modifier.weight(1f).testTag("file-library-scope"),
                        MikaTheme.colors.ink3,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MikaType.hint,
                    )
                    Text(
                        stringResource(R.string.file_library_file_count, rows.size),
                        Modifier.padding(start = 12.dp),
                        MikaTheme.colors.ink3,
                        maxLines = 1,
                        style = MikaType.hint,
                    )
                }
            } else {
                // Entering selection mode is offered only when the filtered list has rows.
                LibraryTopBar(rows.isNotEmpty(), working, onBack, { selecting = true })
                Column(Modifier.padding(horizontal = 16.dp)) {
                    SearchField(
                        query,
                        { query = it },
                        stringResource(R.string.file_library_search),
                        Modifier.testTag("file-library-search"),
                    )
                    Row(
                        Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Two pills share the row, each capped at half the free width.
                        val pillMaxWidth = ((LocalConfiguration.current.screenWidthDp.dp - 32.dp - 10.dp) / 2)
                            .coerceAtLeast(120.dp)
                        LibraryFilterPill(
                            conversationLabel,
                            conversation != null,
                            conversationMenu,
                            { conversationMenu = true },
                            { conversationMenu = false },
                            Modifier.widthIn(max = pillMaxWidth),
                        ) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.file_library_all)) },
                                onClick = {
                                    conversation = null
                                    conversationMenu = false
                                },
                            )
                            // The "current" entry appears only when the starting conversation has
                            // no title. A titled one already appears in the list below.
                            if (initialConversation != null && initialConversation !in titles) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.file_library_current)) },
                                    onClick = {
                                        conversation = initialConversation
                                        conversationMenu = false
                                    },
                                )
                            }
                            // Every titled conversation becomes a filter choice in the map's
                            // iteration order.
                            titles.forEach { (id, title) ->
                                DropdownMenuItem(
                                    text = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                    onClick = {
                                        conversation = id
                                        conversationMenu = false
                                    },
                                )
                            }
                        }
                        LibraryFilterPill(
                            sourceLabel,
                            source != 0,
                            sourceMenu,
                            { sourceMenu = true },
                            { sourceMenu = false },
                            Modifier.widthIn(max = pillMaxWidth),
                        ) {
                            // The numbers here must stay in step with the source filter above and
                            // with the label chosen for the pill.
                            listOf(
                                0 to R.string.file_library_sources,
                                1 to R.string.file_library_input,
                                2 to R.string.file_library_output,
                            ).forEach { (value, label) ->
                                DropdownMenuItem(
                                    text = { Text(stringResource(label)) },
                                    onClick = {
                                        source = value
                                        sourceMenu = false
                                    },
                                )
                            }
                        }
                    }
                }
            }
            // The warning and retry appear only for a load that partly succeeded. A fully failed
            // load gets its own note below.
            if (loaded?.partial == true && loaded?.failed == false) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        stringResource(R.string.file_library_partial),
                        Modifier.weight(1f).padding(vertical = 12.dp),
                        MikaTheme.colors.warn,
                        style = MikaType.hint,
                    )
                    TextButton({ revision++ }) {
                        Text(stringResource(R.string.file_library_retry))
                    }
                }
            }
            when {
                loaded == null -> EmptyNote(stringResource(R.string.file_library_loading))
                loaded?.failed == true -> Column {
                    EmptyNote(stringResource(R.string.file_library_load_failed))
                    TextButton({ revision++ }, Modifier.align(Alignment.CenterHorizontally)) {
                        Text(stringResource(R.string.file_library_retry))
                    }
                }
                rows.isEmpty() -> EmptyNote(stringResource(R.string.file_library_empty))
                else -> {
                    // Rows are grouped by local calendar day in the device zone, and rows without
                    // a time fall into a single null group. groupBy keeps the order in which each
                    // day first appears. Rows from one day that are not adjacent are therefore
                    // merged under that day's first position.
                    val groups = rows.groupBy { row ->
                        row.at?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate() }
                    }
                    LazyColumn(
                        Modifier.weight(1f).fillMaxWidth().testTag("file-library-list"),
                        contentPadding = PaddingValues(start = 6.dp, end = 6.dp, bottom = 8.dp),
                    ) {
                        groups.forEach { (day, members) ->
                            item(key = "day:${day ?: "unknown"}") {
                                // Every member of a group shares the same date, so the first row's
                                // time is enough for the header. A null time yields an empty
                                // header.
                                val at = members.first().at
                                Text(
                                    at?.let {
                                        Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate()
                                            .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
                                    }.orEmpty(),
                                    Modifier.padding(start = 10.dp, top = 12.dp, bottom = 4.dp),
                                    MikaTheme.colors.ink3,
                                    style = MikaType.hint,
                                )
                            }
                            // Row keys must be unique across the whole list, because they serve
                            // both as lazy item keys and as selection keys.
                            itemsIndexed(members, key = { _, item -> item.key }) { _, row ->
                                val isSelected = row.key in selected
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // In selection mode a tap toggles this row, using the
                                            // membership captured when the row was composed.
                                            if (selecting) {
                                                selectedList =
                                                    if (isSelected) selectedList - row.key else selectedList + row.key
                                            } else if (!working) {
                                                // Availability is cleared before the sheet opens, so
                                                // the full action list shows until the IO check
                                                // reports false.
                                                actionsAvailable = null
                                                actionsFor = row
                                                scope.launch {
                                                    val available = withContext(Dispatchers.IO) {
                                                        LibraryFileActions.isAvailable(context, row.handle)
                                                    }
                                                    if (actionsFor == row) actionsAvailable = available
                                                }
                                            }
                                        }
                                        .padding(horizontal = 10.dp, vertical = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    if (selecting) {
                                        // The checkbox only reflects state. Toggling is handled by
                                        // the row's click, so the checkbox takes no callback.
                                        Checkbox(checked = isSelected, onCheckedChange = null)
                                    }
                                    Column(Modifier.weight(1f)) {
                                        Text(row.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        // The subtitle lists the titles of the conversations that
                                        // use this file. Ids without a title are skipped, so the
                                        // subtitle may be blank.
                                        Text(
                                            row.conversations.mapNotNull { titles[it] }
                                                .joinToString(stringResource(R.string.list_sep)),
                                            color = MikaTheme.colors.ink3,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            style = MikaType.hint,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // The footer count is hidden in selection mode, where the scope line above
                    // already shows it.
                    if (!selecting) {
                        Text(
                            stringResource(R.string.file_library_file_count, rows.size),
                            Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 12.dp),
                            MikaTheme.colors.ink3,
                            textAlign = TextAlign.Center,
                            style = MikaType.hint,
                        )
                    }
                }
            }
            if (selecting) {
                // The bar receives both busy flags and the progress pair. Share and add buttons
                // route through the guarded batch methods.
                LibraryBatchBar(
                    selectedList.size,
                    working,
                    shareWorking,
                    progress.first,
                    progress.second,
                    { shareSelected() },
                    { chooseTarget() },
                )
            }
        }
    }

    actionsFor?.let { item ->
        val canOpenInChat = item.source.conversationId == vm.ui.value.conversationId || vm.canSwitch()
        val openInChatAction = SheetAction(
            stringResource(R.string.file_library_open_in_chat),
            MikaIcons.Message,
            onClick = {
                if (!working) {
                    val conversationId = item.source.conversationId
                    // Opening fails when the file has no conversation id or when the callback
                    // declines. The sheet is left open either way.
                    if (conversationId == null || !onOpenSource(conversationId, fileLibraryTarget(item.source, item.input))) {
                        error = R.string.file_library_open_failed
                    }
                }
            },
        )
        // When the file is known to be unavailable, only a reload of the library and, where
        // allowed, open-in-chat are offered. While the check is still running (null), the full
        // list is shown.
        val actions = if (actionsAvailable == false) {
            buildList {
                add(SheetAction(stringResource(R.string.file_library_retry), MikaIcons.Refresh, onClick = { revision++ }))
                if (canOpenInChat) add(openInChatAction)
            }
        } else {
            buildList {
                add(
                    SheetAction(
                        stringResource(R.string.file_library_preview),
                        MikaIcons.Eye,
                        onClick = preview@{
                            if (working) return@preview
                            working = true
                            scope.launch {
                                // Preview holds the working flag for its duration. The flag is
                                // cleared in finally before a false result raises the preview
                                // error.
                                val opened = try {
                                    LibraryFileActions.preview(context, item.handle)
                                } finally {
                                    working = false
                                }
                                if (!opened) error = R.string.file_library_preview_failed
                            }
                        },
                    ),
                )
                add(
                    SheetAction(
                        stringResource(R.string.file_library_add),
                        MikaIcons.ListPlus,
                        onClick = addAction@{
                            if (working) return@addAction
                            if (fromDrawer || initialConversation == null) {
                                choosing = item
                            } else {
                                add(item, initialConversation)
                            }
                        },
                    ),
                )
                add(
                    SheetAction(
                        stringResource(R.string.file_library_share),
                        MikaIcons.Share,
                        onClick = share@{
                            if (working) return@share
                            working = true
                            scope.launch {
                                // Sharing one file reuses the batch share with a one-item list. A
                                // result of zero shared raises the share error.
                                val outcome = try {
                                    LibraryFileActions.shareAll(context, listOf(item.handle)) { _, _ -> }
                                } finally {
                                    working = false
                                }
                                if (outcome.shared == 0) error = R.string.file_library_share_failed
                            }
                        },
                    ),
                )
                if (canOpenInChat) add(openInChatAction)
            }
        }
        // Dismissing the sheet clears only the row. actionsAvailable keeps its last value until
        // the next row tap resets it.
        ActionSheet(item.name, actions) { actionsFor = null }
    }

    choosing?.let { item ->
        AlertDialog(
            onDismissRequest = { choosing = null },
            confirmButton = {
                TextButton({ choosing = null }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.file_library_add)) },
            text = {
                Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                    // A new conversation is offered only when the view model allows switching. Its
                    // id comes from the store on the click, before the add starts.
                    if (vm.canSwitch()) {
                        Text(
                            stringResource(R.string.file_library_new),
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    choosing = null
                                    add(item, store.newConversation())
                                }
                                .padding(vertical = 12.dp),
                        )
                    }
                    // Without permission to switch, the only titled target left is the
                    // conversation currently open.
                    titles.filter { (id, _) -> vm.canSwitch() || id == vm.ui.value.conversationId }
                        .forEach { (id, title) ->
                            Text(
                                title,
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        choosing = null
                                        add(item, id)
                                    }
                                    .padding(vertical = 12.dp),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    // When the view model has no open conversation, this entry adds to whatever
                    // libraryTargetConversation returns.
                    if (vm.ui.value.conversationId == null) {
                        Text(
                            stringResource(R.string.file_library_current),
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    choosing = null
                                    add(item, vm.libraryTargetConversation())
                                }
                                .padding(vertical = 12.dp),
                        )
                    }
                }
            },
        )
    }

    if (choosingBatch) {
        // This mirrors the single-file target dialog but routes every choice to addSelected. It
        // also offers an untitled initialConversation as a "current" entry.
        AlertDialog(
            onDismissRequest = { choosingBatch = false },
            confirmButton = {
                TextButton({ choosingBatch = false }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.file_library_add)) },
            text = {
                Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
                    if (vm.canSwitch()) {
                        Text(
                            stringResource(R.string.file_library_new),
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    choosingBatch = false
                                    addSelected(store.newConversation())
                                }
                                .padding(vertical = 12.dp),
                        )
                    }
                    titles.filter { (id, _) -> vm.canSwitch() || id == vm.ui.value.conversationId }
                        .forEach { (id, title) ->
                            Text(
                                title,
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        choosingBatch = false
                                        addSelected(id)
                                    }
                                    .padding(vertical = 12.dp),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    // This entry covers a starting conversation that has no title and so does not
                    // appear among the titled choices above.
                    if (initialConversation != null && !titles.containsKey(initialConversation)) {
                        Text(
                            stringResource(R.string.file_library_current),
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    choosingBatch = false
                                    addSelected(initialConversation)
                                }
                                .padding(vertical = 12.dp),
                        )
                    }
                    if (vm.ui.value.conversationId == null) {
                        Text(
                            stringResource(R.string.file_library_current),
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    choosingBatch = false
                                    addSelected(vm.libraryTargetConversation())
                                }
                                .padding(vertical = 12.dp),
                        )
                    }
                }
            },
        )
    }

    // The result stays on screen until dismissed. Dismissing by tapping outside clears it but
    // leaves selection mode and the selection untouched.
    batchResult?.let { result ->
        val outcome = result.outcome
        AlertDialog(
            onDismissRequest = { batchResult = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        batchResult = null
                        exitSelection()
                        if (outcome.accepted > 0 && !onAdded(result.targetId)) {
                            savedElsewhere = true
                        }
                    },
                    modifier = Modifier.testTag("file-library-batch-done"),
                ) {
                    Text(
                        stringResource(
                            if (outcome.accepted > 0) R.string.file_library_open_in_chat else android.R.string.ok,
                        ),
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        batchResult = null
                        selectedList = emptyList()
                        selecting = true
                    },
                    modifier = Modifier.testTag("file-library-batch-continue"),
                ) {
                    Text(stringResource(R.string.file_library_batch_continue))
                }
            },
            title = { Text(stringResource(R.string.file_library_add)) },
            text = {
                Column {
                    // Files over the limit and failed files are reported as one count. For
                    // example, 7 added, 1 duplicate, 1 over the limit and 1 failure show as 7, 1
                    // and 2.
                    Text(
                        stringResource(
                            R.string.file_library_batch_summary,
                            outcome.added,
                            outcome.duplicates,
                            outcome.overLimit + outcome.failed.size,
                        ),
                    )
                    if (outcome.failed.isNotEmpty()) {
                        // Name at most five failures and mark the rest with an ellipsis.
                        val shown = outcome.failed.take(5).joinToString(stringResource(R.string.list_sep))
                        Text(
                            stringResource(
                                R.string.file_library_batch_failed_names,
                                if (outcome.failed.size > 5) shown + "\u2026" else shown,
                            ),
                            Modifier.padding(top = 8.dp),
                        )
                    }
                }
            },
        )
    }

    // The share summary shows the number shared and the number failed, then up to five failed
    // names with the same ellipsis rule as the batch result.
    shareResult?.let { outcome ->
        AlertDialog(
            onDismissRequest = { shareResult = null },
            confirmButton = {
                TextButton({ shareResult = null }, Modifier.testTag("file-library-share-done")) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            title = { Text(stringResource(R.string.file_library_share)) },
            text = {
                Column {
                    Text(stringResource(R.string.file_library_share_summary, outcome.shared, outcome.failed.size))
                    // This line is rendered even when nothing failed, in which case the joined
                    // name list is empty.
                    val shown = outcome.failed.take(5).joinToString(stringResource(R.string.list_sep))
                    Text(
                        stringResource(
                            R.string.file_library_share_failed_names,
                            if (outcome.failed.size > 5) shown + "\u2026" else shown,
                        ),
                        Modifier.padding(top = 8.dp),
                    )
                }
            },
        )
    }

    // This single dialog serves every failing action. Its text is whatever string resource was
    // last stored in error.
    error?.let { message ->
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = {
                TextButton({ error = null }) { Text(stringResource(android.R.string.ok)) }
            },
            text = { Text(stringResource(message)) },
        )
    }

    // Raised whenever a file was added but onAdded declined to show the target conversation.
    if (savedElsewhere) {
        AlertDialog(
            onDismissRequest = { savedElsewhere = false },
            confirmButton = {
                TextButton({ savedElsewhere = false }) { Text(stringResource(android.R.string.ok)) }
            },
            text = { Text(stringResource(R.string.file_library_saved_elsewhere)) },
        )
    }
}

/*
 * Holds the state accessors and action handlers for a file library screen. Each read/write pair
 * unwraps one Compose state holder, so the handlers can take holders as plain parameters and still
 * update what the screen observes. The handlers share a working flag: it blocks new actions while
 * a coroutine runs, and failures are reported by storing a string resource id in the error holder.
 * Adding a file either parks the row until a conversation is chosen or works out a destination and
 * starts the draft add. Preview and open-in-chat act directly on the row's handle or source.
 */
/**
 * Reads and writes go through intValue on the same MutableIntState, so any composable reading that
 * holder recomposes after a write.
 */
private fun readRevision(revisionDelegate: MutableIntState): Int = revisionDelegate.intValue
private fun writeRevision(revisionDelegate: MutableIntState, value: Int) {
    revisionDelegate.intValue = value
}
/**
 * Unlike the other accessors this one is internal, so other files in the module can unwrap the
 * drafts state as well.
 */
internal fun readDrafts(draftsDelegate: State<List<ConversationSummary>>): List<ConversationSummary> = draftsDelegate.value
private fun readLoaded(loadedDelegate: State<LibraryLoaded>): LibraryLoaded = loadedDelegate.value
private fun readQuery(queryDelegate: MutableState<String>): String = queryDelegate.value
private fun writeQuery(queryDelegate: MutableState<String>, s: String) {
    queryDelegate.value = s
}
private fun readConversation(conversationDelegate: MutableState<String>): String = conversationDelegate.value
private fun writeConversation(conversationDelegate: MutableState<String>, s: String) {
    conversationDelegate.value = s
}
private fun readSource(sourceDelegate: MutableIntState): Int = sourceDelegate.intValue
private fun writeSource(sourceDelegate: MutableIntState, value: Int) {
    sourceDelegate.intValue = value
}
private fun readConversationMenu(conversationMenuDelegate: MutableState<Boolean>): Boolean = conversationMenuDelegate.value
private fun writeConversationMenu(conversationMenuDelegate: MutableState<Boolean>, z: Boolean) {
    conversationMenuDelegate.value = z
}
private fun readSourceMenu(sourceMenuDelegate: MutableState<Boolean>): Boolean = sourceMenuDelegate.value
private fun writeSourceMenu(sourceMenuDelegate: MutableState<Boolean>, z: Boolean) {
    sourceMenuDelegate.value = z
}
private fun readChoosing(choosingDelegate: MutableState<LibraryRow?>): LibraryRow? = choosingDelegate.value
private fun writeChoosing(choosingDelegate: MutableState<LibraryRow?>, row: LibraryRow?) {
    choosingDelegate.value = row
}
private fun readActionsFor(actionsForDelegate: MutableState<LibraryRow?>): LibraryRow? = actionsForDelegate.value
private fun writeActionsFor(actionsForDelegate: MutableState<LibraryRow?>, row: LibraryRow?) {
    actionsForDelegate.value = row
}
/**
 * The nullable Boolean has three values, so null here is separate from false and must be checked
 * for on its own.
 */
private fun readActionsAvailable(actionsAvailableDelegate: MutableState<Boolean?>): Boolean? = actionsAvailableDelegate.value
private fun writeActionsAvailable(actionsAvailableDelegate: MutableState<Boolean?>, b: Boolean?) {
    actionsAvailableDelegate.value = b
}
private fun readChoosingBatch(choosingBatchDelegate: MutableState<Boolean>): Boolean = choosingBatchDelegate.value
private fun writeChoosingBatch(choosingBatchDelegate: MutableState<Boolean>, z: Boolean) {
    choosingBatchDelegate.value = z
}
private fun isWorking(workingDelegate: MutableState<Boolean>): Boolean = workingDelegate.value
private fun writeWorking(workingDelegate: MutableState<Boolean>, z: Boolean) {
    workingDelegate.value = z
}
private fun readShareWorking(shareWorkingDelegate: MutableState<Boolean>): Boolean = shareWorkingDelegate.value
private fun writeShareWorking(shareWorkingDelegate: MutableState<Boolean>, z: Boolean) {
    shareWorkingDelegate.value = z
}
private fun readProgress(progressDelegate: MutableState<Pair<Int, Int>?>): Pair<Int, Int>? = progressDelegate.value
private fun writeProgress(progressDelegate: MutableState<Pair<Int, Int>?>, pair: Pair<Int, Int>?) {
    progressDelegate.value = pair
}
/**
 * Holds a string resource id, as the handlers below write R.string values. Null means no error to
 * show.
 */
private fun readError(errorDelegate: MutableState<Int?>): Int? = errorDelegate.value
private fun writeError(errorDelegate: MutableState<Int?>, integer: Int?) {
    errorDelegate.value = integer
}
private fun readSavedElsewhere(savedElsewhereDelegate: MutableState<Boolean>): Boolean = savedElsewhereDelegate.value
private fun writeSavedElsewhere(savedElsewhereDelegate: MutableState<Boolean>, z: Boolean) {
    savedElsewhereDelegate.value = z
}
private fun isSelecting(selectingDelegate: MutableState<Boolean>): Boolean = selectingDelegate.value
private fun writeSelecting(selectingDelegate: MutableState<Boolean>, z: Boolean) {
    selectingDelegate.value = z
}
private fun readSelectedList(selectedListDelegate: MutableState<List<String>>): List<String> = selectedListDelegate.value
private fun writeSelectedList(selectedListDelegate: MutableState<List<String>>, list: List<String>) {
    selectedListDelegate.value = list
}
private fun readBatchResult(batchResultDelegate: MutableState<LibraryBatchResult>): LibraryBatchResult = batchResultDelegate.value
private fun writeBatchResult(batchResultDelegate: MutableState<LibraryBatchResult>, result: LibraryBatchResult) {
    batchResultDelegate.value = result
}
private fun readShareResult(shareResultDelegate: MutableState<LibraryShareOutcome?>): LibraryShareOutcome? = shareResultDelegate.value
private fun writeShareResult(shareResultDelegate: MutableState<LibraryShareOutcome?>, outcome: LibraryShareOutcome?) {
    shareResultDelegate.value = outcome
}

/**
 * The flag and the list are cleared together, so entering selection mode again always starts with
 * nothing selected.
 */
private fun exitSelection(
    selectingDelegate: MutableState<Boolean>,
    selectedListDelegate: MutableState<List<String>>
) {
    writeSelecting(selectingDelegate, false)
    writeSelectedList(selectedListDelegate, emptyList())
}

// Back leaves selection mode first, unless work is running.
private fun handleBack(
    onBack: () -> Unit,
    selectingDelegate: MutableState<Boolean>,
    workingDelegate: MutableState<Boolean>,
    selectedListDelegate: MutableState<List<String>>
) = if (isSelecting(selectingDelegate) && !isWorking(workingDelegate)) {
    // For example, with selecting true and working false the selection is dropped and onBack is
    // not called. With working true, onBack runs even in selection mode.
    exitSelection(selectingDelegate, selectedListDelegate)
} else {
    onBack()
}

/**
 * Does not check the working flag itself, so callers must guard against a second launch. The flag
 * is true only while LibraryFileActions.addToDraft runs.
 */
private fun addFileToDraft(scope: CoroutineScope, context: Context, vm: ChatViewModel, onAdded: (String) -> Boolean, workingDelegate: MutableState<Boolean>, savedElsewhereDelegate: MutableState<Boolean>, errorDelegate: MutableState<Int?>, item: LibraryRow, id: String) {
    scope.launch {
        writeWorking(workingDelegate, true)
        val result = LibraryFileActions.addToDraft(context, vm, id, item.handle)
        // Working is cleared before the result is handled, so onAdded and the error write run with
        // the screen already unblocked.
        writeWorking(workingDelegate, false)
        if (result == LibraryAttachmentResult.Added) {
            // The saved-elsewhere flag is the inverse of onAdded's answer. If onAdded returns
            // false, the flag becomes true. Any result other than Added sets the generic error
            // instead and leaves this flag as it was.
            writeSavedElsewhere(savedElsewhereDelegate, !onAdded(id))
        } else {
            writeError(errorDelegate, R.string.file_library_error)
        }
    }
}

// From the drawer, the row is kept until a conversation is chosen.
private fun addOne(
    fromDrawer: Boolean,
    initialConversation: String?,
    vm: ChatViewModel,
    workingDelegate: MutableState<Boolean>,
    choosingDelegate: MutableState<LibraryRow?>,
    scope: CoroutineScope,
    context: Context,
    onAdded: (String) -> Boolean,
    savedElsewhereDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<Int?>,
    item: LibraryRow
) {
    // Taps are ignored while any job marked as working runs, so two adds can never overlap.
    if (isWorking(workingDelegate)) return
    if (fromDrawer) {
        writeChoosing(choosingDelegate, item)
    } else {
        // An explicit initialConversation always wins. Without one, the view model's target is
        // used only when its current conversationId is null.
        val destination = initialConversation ?: run {
            if (vm.ui.value.conversationId != null) {
                writeError(errorDelegate, R.string.file_library_error)
                // Because run is inline, this return leaves addOne itself, so no coroutine is
                // launched and the error is the only effect.
                return
            }
            vm.libraryTargetConversation()
        }
        addFileToDraft(scope, context, vm, onAdded, workingDelegate, savedElsewhereDelegate, errorDelegate, item, destination)
    }
}

private fun previewFile(
    scope: CoroutineScope,
    workingDelegate: MutableState<Boolean>,
    context: Context,
    errorDelegate: MutableState<Int?>,
    item: LibraryRow
) {
    // Uses the same guard as addOne, so a preview cannot start while an add or another preview is
    // in flight.
    if (isWorking(workingDelegate)) return
    scope.launch {
        writeWorking(workingDelegate, true)
        val ok = LibraryFileActions.preview(context, item.handle)
        // A successful preview clears any earlier error. addFileToDraft never clears it.
        if (!ok) writeError(errorDelegate, R.string.file_library_error) else writeError(errorDelegate, null)
        // Here working is cleared only after the error is written, which is the reverse of the
        // order used in addFileToDraft.
        writeWorking(workingDelegate, false)
    }
}

/**
 * Runs synchronously and never sets the working flag. It only respects the flag when another job
 * holds it.
 */
private fun openInChat(
    onOpenSource: (String?, ChatTarget) -> Boolean,
    workingDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<Int?>,
    item: LibraryRow
) {
    if (isWorking(workingDelegate)) return
    // The source's conversationId may be null and is passed on as it is. A false return shows the
    // open-failed string rather than the generic error, and success leaves any existing error in
    // place.
    if (!onOpenSource(item.source.conversationId, fileLibraryTarget(item.source, item.input))) {
        writeError(errorDelegate, R.string.file_library_open_failed)
    }
}

/*
 * Private helpers drive a file library screen's selection and file actions by reading and writing
 * Compose state holders passed in by the caller. A shared working flag gates every action. Each
 * helper returns early while it is true, and the launched coroutines set it before a share or
 * batch call and clear it afterwards. Batch add and batch share keep only the rows whose keys are
 * selected and publish progress as done/total pairs. Outcomes land in the error, batch-result or
 * share-result states, and chooseTarget resolves a conversation before handing off to addSelected.
 */
/**
 * Shares a single row's handle. On success the error state is cleared to null, and on failure it
 * holds file_library_error.
 */
private fun shareOne(
    scope: CoroutineScope,
    workingDelegate: MutableState<Boolean>,
    context: Context,
    errorDelegate: MutableState<Int?>,
    item: LibraryRow,
) {
    // Returns without launching while another file operation holds the working flag.
    if (workingDelegate.value) return
    scope.launch {
        workingDelegate.value = true
        val ok = LibraryFileActions.share(context, item.handle)
        errorDelegate.value = if (ok) null else R.string.file_library_error
        workingDelegate.value = false
    }
}

/**
 * Starts selection mode with the pressed row's key as the only selection, replacing any earlier
 * list. Nothing happens while a file operation is running.
 */
private fun enterSelection(
    workingDelegate: MutableState<Boolean>,
    selectingDelegate: MutableState<Boolean>,
    selectedListDelegate: MutableState<List<String>>,
    item: LibraryRow,
) {
    if (workingDelegate.value) return
    selectingDelegate.value = true
    selectedListDelegate.value = listOf(item.key)
}

/**
 * Copy the selected files into [targetId] as one batch. Only after every file is accepted does
 * selection clear; otherwise the result is stated. Blocked while a file op is already running.
 */
private fun addSelected(
    allRows: List<LibraryRow>,
    scope: CoroutineScope,
    workingDelegate: MutableState<Boolean>,
    selected: Set<String>,
    addBatch: suspend (
        Context,
        ChatViewModel,
        String,
        List<LibraryFileHandle>,
        (done: Int, total: Int) -> Unit,
    ) -> LibraryBatchOutcome,
    context: Context,
    vm: ChatViewModel,
    onAdded: (String) -> Boolean,
    shareWorkingDelegate: MutableState<Boolean>,
    progressDelegate: MutableState<Pair<Int, Int>>,
    errorDelegate: MutableState<Int?>,
    selectingDelegate: MutableState<Boolean>,
    selectedListDelegate: MutableState<List<String>>,
    savedElsewhereDelegate: MutableState<Boolean>,
    batchResultDelegate: MutableState<LibraryBatchResult?>,
    targetId: String,
) {
    if (workingDelegate.value) return
    // If none of the selected keys match a row in allRows, the function returns before launching,
    // so neither the working state nor the progress state changes.
    val items = allRows.filter { it.key in selected }
    if (items.isEmpty()) return
    scope.launch {
        workingDelegate.value = true
        // Marks this run as an add rather than a share, so the share flag stays false.
        shareWorkingDelegate.value = false
        // Starts at zero of all selected files; the callback updates it as files land.
        progressDelegate.value = Pair(0, items.size)
        val result = addBatch(
            context,
            vm,
            targetId,
            items.map { it.handle },
        ) { done, total -> progressDelegate.value = Pair(done, total) }
        // Working is cleared before the outcome is checked, so even the unavailable early return
        // releases the gate.
        workingDelegate.value = false
        if (result.unavailable) {
            // The chosen conversation is no longer available: stay in selection mode and say so.
            errorDelegate.value = R.string.file_library_target_unavailable
            return@launch
        }
        // Selection ends only on a clean batch. For example, with 3 selected and 3 accepted, 0
        // failed and 0 over the limit, selection exits. With 2 accepted and 1 over the limit, the
        // batch result is stored instead.
        if (result.failed.isEmpty() && result.overLimit == 0 && result.accepted > 0) {
            exitSelection(selectingDelegate, selectedListDelegate)
            // A false return from onAdded sets savedElsewhere to true, while a true return leaves
            // it unchanged.
            if (!onAdded(targetId)) savedElsewhereDelegate.value = true
        } else {
            // Some files failed, some were over the limit, or nothing was accepted. State it for
            // this target and leave the selection intact.
            batchResultDelegate.value = LibraryBatchResult(result, targetId)
        }
    }
}

/**
 * Send the selected files to other apps as one share. Blocked while a file op is already running.
 */
private fun shareSelected(
    allRows: List<LibraryRow>,
    scope: CoroutineScope,
    workingDelegate: MutableState<Boolean>,
    selected: Set<String>,
    shareBatch: suspend (
        Context,
        List<LibraryFileHandle>,
        (done: Int, total: Int) -> Unit,
    ) -> LibraryShareOutcome,
    context: Context,
    shareWorkingDelegate: MutableState<Boolean>,
    progressDelegate: MutableState<Pair<Int, Int>>,
    shareResultDelegate: MutableState<LibraryShareOutcome?>,
) {
    if (workingDelegate.value) return
    val items = allRows.filter { it.key in selected }
    if (items.isEmpty()) return
    scope.launch {
        workingDelegate.value = true
        // Unlike addSelected, the share flag is true for the whole run and is cleared together
        // with working at the end.
        shareWorkingDelegate.value = true
        progressDelegate.value = Pair(0, items.size)
        val result = shareBatch(context, items.map { it.handle }) { done, total ->
            progressDelegate.value = Pair(done, total)
        }
        workingDelegate.value = false
        shareWorkingDelegate.value = false
        // Only report when some files could not be shared.
        if (result.failed.isNotEmpty()) {
            // A share with no failures leaves any earlier share result untouched.
            shareResultDelegate.value = result
        }
    }
}

/**
 * Add the selection to a conversation. From the drawer it first asks which conversation via a
 * picker; otherwise the host conversation is the target, or the view model's library target if
 * there is none.
 */
private fun chooseTarget(
    fromDrawer: Boolean,
    initialConversation: String?,
    vm: ChatViewModel,
    workingDelegate: MutableState<Boolean>,
    choosingBatchDelegate: MutableState<Boolean>,
    allRows: List<LibraryRow>,
    scope: CoroutineScope,
    selected: Set<String>,
    addBatch: suspend (
        Context,
        ChatViewModel,
        String,
        List<LibraryFileHandle>,
        (done: Int, total: Int) -> Unit,
    ) -> LibraryBatchOutcome,
    context: Context,
    onAdded: (String) -> Boolean,
    shareWorkingDelegate: MutableState<Boolean>,
    progressDelegate: MutableState<Pair<Int, Int>>,
    errorDelegate: MutableState<Int?>,
    selectingDelegate: MutableState<Boolean>,
    selectedListDelegate: MutableState<List<String>>,
    savedElsewhereDelegate: MutableState<Boolean>,
    batchResultDelegate: MutableState<LibraryBatchResult?>,
) {
    if (workingDelegate.value) return
    when {
        // From the drawer, this call only raises the picker flag and starts no add.
        fromDrawer -> choosingBatchDelegate.value = true
        // initialConversation takes precedence, and vm.libraryTargetConversation() is consulted
        // only when it is null. addSelected checks the working flag again before launching.
        initialConversation != null ->
            addSelected(allRows, scope, workingDelegate, selected, addBatch, context, vm, onAdded, shareWorkingDelegate, progressDelegate, errorDelegate, selectingDelegate, selectedListDelegate, savedElsewhereDelegate, batchResultDelegate, initialConversation)
        else ->
            addSelected(allRows, scope, workingDelegate, selected, addBatch, context, vm, onAdded, shareWorkingDelegate, progressDelegate, errorDelegate, selectingDelegate, selectedListDelegate, savedElsewhereDelegate, batchResultDelegate, vm.libraryTargetConversation())
    }
}

/*
 * Draws the top bar of the file library screen: a back button, a one-line title that fills the
 * free width, and a rounded "select" pill at the end. The pill is enabled only while selection is
 * allowed and no work is running, and it dims whenever it is disabled. Both actions are passed in
 * as callbacks, so the bar keeps no state of its own.
 */
@Composable
private fun LibraryTopBar(canSelect: Boolean, working: Boolean, onBack: () -> Unit, onSelect: () -> Unit) {
    val c = MikaTheme.colors
    // Pads below the status bar inset, so the 64 dp minimum height is measured below the system
    // bar.
    Row(
        Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .heightIn(min = 64.dp)
            .padding(start = 4.dp, end = 12f.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BarIconButton(MikaIcons.back, stringResource(R.string.back), onBack)
        // The weight of 1f makes the title take all leftover width, which pushes the select pill
        // to the end edge.
        Text(
            stringResource(R.string.file_library_title),
            modifier = Modifier
                .weight(1f)
                .padding(start = 4f.dp),
            style = LibraryTitleStyle,
            color = c.ink,
            maxLines = 1,
        )
        // Clipping before background rounds the fill, and clickable comes before padding so the
        // padded area is tappable. When canSelect is true but working is true, the pill is not
        // clickable and shows at 0.4 alpha.
        Row(
            Modifier
                .clip(RoundedCornerShape(13.dp ))
                .background(c.fill)
                .clickable(enabled = canSelect && !working, role = Role.Button, onClick = onSelect)
                .testTag("file-library-select")
                .alpha(if (canSelect && !working) 1f else 0.4f)
                .padding(horizontal = 12f.dp, vertical = 9f.dp),
            horizontalArrangement = Arrangement.spacedBy(6f.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has a null contentDescription because the text beside it labels the button.
            Icon(
                MikaIcons.listChecks,
                contentDescription = null,
                modifier = Modifier.size(17f.dp),
                tint = c.ink2,
            )
            Text(
                stringResource(R.string.file_library_select),
                style = MikaType.label,
                color = c.ink2,
            )
        }
    }
}

/*
 * Draws the header used while files in the library are being selected. A single stateless
 * composable takes the selected count and three flags, and reports taps through two callbacks. The
 * caller owns the selection and decides what cancel and select-all actually do. While `working` is
 * true, both buttons are disabled and greyed.
 */
// Top bar shown while selecting library files: centered count label,
// with cancel and select-all buttons at the sides.
@Composable
private fun LibrarySelectionTopBar(
    count: Int,
    allSelected: Boolean,
    canSelectAll: Boolean,
    working: Boolean,
    onCancel: () -> Unit,
    onSelectAll: () -> Unit
) {
    val c = MikaTheme.colors
    // The Box lets the title and the button row overlap, so the title stays centred across the
    // full width whatever the button widths are. The status-bar inset is applied before the
    // height, so the 60dp bar sits below the status bar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .height(60.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The 92dp side padding keeps the centred label clear of the buttons, and long text is cut
        // to one ellipsized line.
        Text(
            text = if (count == 0) {
                stringResource(R.string.file_library_select_title)
            } else {
                stringResource(R.string.file_library_selected_count, count)
            },
            style = MikaType.title,
            color = c.ink,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 92.dp)
                .testTag("file-library-selected-count")
        )
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            TextButton(
                onClick = onCancel,
                enabled = !working,
                contentPadding = PaddingValues(horizontal = 12.dp),
                modifier = Modifier.testTag("file-library-select-cancel")
            ) {
                // The text colour follows the enabled state by hand: ink3 while working, accent
                // otherwise.
                Text(
                    text = stringResource(R.string.cancel),
                    color = if (working) c.ink3 else c.accent,
                    style = MikaType.body
                )
            }
            // The same onSelectAll callback fires whether the label reads select-all or
            // select-none, so the caller must toggle based on its own selection.
            TextButton(
                onClick = onSelectAll,
                enabled = !working && canSelectAll,
                contentPadding = PaddingValues(horizontal = 12.dp),
                modifier = Modifier.testTag("file-library-select-all")
            ) {
                // This button is greyed under the same two conditions that disable it.
                Text(
                    text = stringResource(
                        if (allSelected) {
                            R.string.file_library_select_none
                        } else {
                            R.string.file_library_select_all
                        }
                    ),
                    color = if (working || !canSelectAll) c.ink3 else c.accent,
                    maxLines = 1,
                    style = MikaType.body
                )
            }
        }
    }
}

/*
 * Draws a capsule-shaped filter button and, anchored beneath it, a dropdown whose items the caller
 * supplies, with the caller owning both the open state and the menu content; the button only
 * reports taps through onToggle and dismissals through onDismiss.
 */
// This part of the file holds the filter pill: a clickable capsule showing a label and a
// chevron, which opens a dropdown menu whose items are supplied by the caller.
@Composable
private fun LibraryFilterPill(
    label: String,
    active: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same shape is used for clip and border, so the outline, the fill and the click ripple
    // all follow one rounded outline.
    val c = MikaTheme.colors
    val shape = RoundedCornerShape(20.dp)
    // The Box wraps both the pill and the menu so the DropdownMenu anchors to the pill's bounds
    // and opens 6 dp below it.
    Box(modifier = modifier) {
        // The border turns accent at 55% alpha when the filter is active or the menu is open, and
        // the fill appears only while expanded; clip comes before clickable so the ripple stays
        // inside the capsule.
        Row(
            modifier = Modifier
                .heightIn(min = 40.dp)
                .clip(shape)
                .border(1.dp, if (active || expanded) c.accent.copy(alpha = 0.55f) else c.edge, shape)
                .background(if (expanded) c.fill else Color.Transparent)
                .clickable(role = Role.Button, onClick = onToggle)
                .padding(start = 14.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // weight(1f, fill = false) lets a long label shrink to one ellipsized line so the
            // chevron stays visible, without stretching a short label to fill the row.
            Text(
                label,
                modifier = Modifier.weight(1f, fill = false),
                style = MikaType.caption,
                color = if (active) c.accent else c.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
            // The chevron is rotated 90 degrees and has no content description because the label
            // already names the control.
            Icon(
                MikaIcons.chevron, contentDescription = null,
                tint = if (active) c.accent else c.ink3,
                modifier = Modifier.size(13.dp).rotate(90f)
            )
        }
        // The pill keeps no open state of its own, so the menu shows only while the caller passes
        // expanded as true and closes only when the caller sets it back to false.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismiss,
            offset = DpOffset(0.dp, 6.dp),
            shape = RoundedCornerShape(18.dp),
            containerColor = c.surface,
            tonalElevation = 0.dp,
            shadowElevation = 10.dp,
            border = BorderStroke(0.5.dp, c.edge),
        ) {
            // Menu width is held between 200 and 280 dp whatever the pill's width, so items stay
            // readable under a narrow pill.
            Column(
                modifier = Modifier
                    .padding(6.dp)
                    .widthIn(min = 200.dp, max = 280.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Items are laid out in this Column's scope, so they can use ColumnScope modifiers
                // such as weight or align.
                content()
            }
        }
    }
}

/*
 * Builds small Compose pieces for a file library screen: a radio-style filter row that tints and
 * checks the chosen option, a muted header above a group of entries, and a helper that turns an
 * epoch-millisecond timestamp into a short localized month-and-day label. All of them draw their
 * colors and text styles from the shared Mika theme, and none holds state of its own.
 */
/**
 * The row keeps no selection state: the caller passes selected and must change it in onClick,
 * while selectable announces the row to accessibility services as a radio button.
 */
@Composable
private fun FilterMenuItem(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val c = MikaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) c.accentSoft else Color.Transparent)
            .selectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // weight(1f) gives the label only the width left after the 16dp marker, so a long label is
        // cut to one line with an ellipsis instead of pushing the marker out.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (selected) c.accent else c.ink,
            style = MikaType.body,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (selected) {
            Icon(
                imageVector = MikaIcons.check,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = c.accent,
            )
        } else {
            // Keeps the label width the same whether or not the check is shown
            Spacer(Modifier.size(16.dp))
        }
    }
}

@Composable
private fun LibraryDayHeader(label: String) {
    Text(
        text = label,
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = 13.dp, end = 10.dp, bottom = 5.dp),
        color = MikaTheme.colors.ink3,
        style = MikaType.label,
    )
}

@Composable
private fun dayLabel(at: Long?): String {
    // A null time maps to a fixed string resource instead of a date.
    if (at == null) return stringResource(R.string.file_library_unknown_time)
    val locale = Locale.getDefault()
    // getBestDateTimePattern orders month and day for the locale, such as "MMM d" in US English.
    // The formatter is rebuilt only when the default locale changes between recompositions.
    val formatter = remember(locale) {
        DateTimeFormatter.ofPattern(
            DateFormat.getBestDateTimePattern(locale, "MMMd"),
            locale,
        )
    }
    // The device's current zone is read on every call, so the same instant can fall on different
    // days in different zones.
    val zoned = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
    return formatter.format(zoned)
}

/*
 * Draws one row of a file library list in Compose, switching between a normal mode and a selecting
 * mode. In normal mode a tap opens the file and a long press calls onLongPress. In selecting mode
 * the whole row toggles selection. The caller owns selection, mode, availability and the busy flag
 * and passes them in. The row stores nothing itself and reports each interaction through the
 * callbacks. While working is true, every clickable part of the row is disabled.
 */
// One row of the library file list, with its divider, selection control, labels and trailing action.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LibraryFileRow(
    item: LibraryRow,
    available: Boolean?,
    selected: Boolean,
    selecting: Boolean,
    working: Boolean,
    conversationLabel: String,
    sourceLabel: String,
    divider: Boolean,
    onOpen: () -> Unit,
    onLongPress: () -> Unit,
    onToggle: () -> Unit,
    onMore: () -> Unit
) {
    val c = MikaTheme.colors
    val shape = RoundedCornerShape(13.dp)
    Column(Modifier.fillMaxWidth()) {
        // The hairline is hidden on selected rows so it does not cut across the tinted rounded
        // background. Its 70dp start inset equals the 10dp row padding, plus the 48dp checkbox
        // box, plus the 12dp text inset, so it begins under the labels.
        if (divider && !selected) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 70.dp, end = 4.dp)
                    .height(0.5.dp)
                    .background(c.hair)
            )
        }
        // Clipping comes before the background so that both the accentSoft tint and the press
        // ripple follow the 13dp rounded shape.
        val rowSurface = Modifier
            .fillMaxWidth()
            .clip(shape)
            .then(if (selected) Modifier.background(c.accentSoft) else Modifier)
        // In selecting mode the row is one toggleable with the Checkbox role, so a tap anywhere on
        // it calls onToggle. Outside that mode, combinedClickable splits the gestures: a tap goes
        // to onOpen and a long press goes to onLongPress.
        val rowAction = if (selecting) {
            Modifier.toggleable(
                value = selected,
                enabled = !working,
                role = Role.Checkbox,
                onValueChange = { onToggle() }
            )
        } else {
            Modifier.combinedClickable(
                enabled = !working,
                onClick = onOpen,
                onLongClick = onLongPress
            )
        }
        Row(
            modifier = rowSurface
                .then(rowAction)
                .testTag("file-library-row")
                .padding(start = 10.dp, top = 10.dp, bottom = 10.dp, end = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Selecting mode swaps each file's type tile for a selection checkbox.
            if (selecting) {
                Box(
                    modifier = Modifier.size(48.dp, 54.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // With onCheckedChange set to null the Checkbox only shows state and handles
                    // no input. Taps on it fall through to the row's toggleable, so onToggle is
                    // called once and not twice.
                    Checkbox(
                        checked = selected,
                        onCheckedChange = null,
                        modifier = Modifier
                            .size(23.dp)
                            .testTag("file-library-check"),
                        colors = CheckboxDefaults.colors(
                            checkedColor = c.accent,
                            uncheckedColor = c.ink3,
                            checkmarkColor = c.onAccent
                        )
                    )
                }
            } else {
                FileTypeTile(item.name)
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp, end = 4.dp)
            ) {
                val bodyStrong = MikaType.bodyStrong
                val hint = MikaType.hint
                Text(item.name, style = bodyStrong, color = c.ink, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Badge, size and source; unavailable files also get the missing label.
                val meta = listOf(
                    fileBadge(item.name).second,
                    item.size.takeIf { it.isNotBlank() },
                    sourceLabel,
                    if (available == false) stringResource(R.string.file_library_missing) else null
                ).filterNotNull().joinToString(" · ")
                // available is nullable, and only an explicit false counts as missing. Null is
                // shown like an available file. For example, badge "PDF", size "2 MB" and source
                // "Chat" join to "PDF · 2 MB · Chat". A blank size is dropped, and a missing file
                // gains the label and turns the line to c.bad.
                val metaIsWarning = available == false
                Text(
                    meta,
                    style = hint,
                    color = if (metaIsWarning) c.bad else c.ink3,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 3.dp)
                )
                // A blank conversation label leaves out the third line, so such rows stay two text
                // lines tall.
                if (conversationLabel.isNotBlank()) {
                    Text(
                        conversationLabel,
                        style = hint,
                        color = c.ink3,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
            // In selecting mode a row tap toggles and no longer opens the file, so the trailing
            // area becomes a preview button that still calls onOpen. Its own clickable handles
            // taps inside the 56 by 48dp box before the row's toggleable sees them.
            if (selecting) {
                Box(
                    modifier = Modifier
                        .width(56.dp)
                        .height(48.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(enabled = !working, onClick = onOpen),
                    contentAlignment = Alignment.Center
                ) {
                    Text(stringResource(R.string.file_library_preview), style = MikaType.label, color = c.accent)
                }
            } else {
                // Rows keep a fixed action area.
                Box(
                    modifier = Modifier
                        .width(56.dp)
                        .height(48.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(enabled = !working, onClick = onMore),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(MikaIcons.more, contentDescription = stringResource(R.string.more), tint = c.ink3, modifier = Modifier.size(20.dp))
                }
            }
            // The row's end padding is zero, so this spacer supplies the 4dp gap after the
            // trailing action area in both modes.
            Spacer(Modifier.width(4.dp))
        }
    }
}

/*
 * Builds a compact file-type tile for a file name. fileBadge turns the name's extension into an
 * icon and a short uppercase label, and FileTypeTile stacks the two in a fixed-size rounded box
 * drawn with theme colors.
 */
@Composable
private fun FileTypeTile(name: String) {
    val colors = MikaTheme.colors
    val (icon, label) = fileBadge(name)
    // 48x54 tile, radius 11, fill background, 22dp glyph over a 9sp label
    Column(
        modifier = Modifier.size(48.dp, 54.dp).clip(RoundedCornerShape(11.dp)).background(colors.fill),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription makes accessibility services skip the glyph, so the label is
        // the only text the tile exposes.
        Icon(icon, null, Modifier.size(22.dp), tint = colors.ink2)
        Text(
            label,
            Modifier.padding(top = 2.dp),
            color = colors.ink2,
            maxLines = 1,
            style = TextStyle(
                fontSize = 9.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.6.sp, lineHeight = 11.sp
            )
        )
    }
}

// Picks a type badge (icon + uppercase extension label, at most 4 chars) for a file name.
private fun fileBadge(name: String): Pair<ImageVector, String> {
    // The text after the last dot is uppercased and cut to four characters, so "photo.jpeg" gives
    // "JPEG", "notes.properties" gives "PROP", and ".gitignore" gives "GITI".
    val ext = name.substringAfterLast('.', "").uppercase().take(4)
    // Matching uses the already uppercased and truncated extension, so letter case in the file
    // name never changes the icon.
    val icon = when (ext) {
        "JSON", "YAML", "YML", "TOML" -> MikaIcons.Code
        "XML", "HTML", "HTM" -> MikaIcons.Code
        "KT", "KTS", "JAVA", "PY", "JS", "TS", "TSX", "JSX", "GO", "RS", "RB", "C", "CPP", "H", "SH" -> MikaIcons.Code
        "CSS" -> MikaIcons.Code
        "PNG", "JPG", "JPEG", "WEBP", "GIF", "BMP", "HEIC", "AVIF", "SVG" -> MikaIcons.Photo
        else -> MikaIcons.Doc
    }
    // A name with no dot, or one ending in a dot, yields an empty extension, which falls to the
    // Doc icon with the label "FILE".
    return icon to ext.ifBlank { tr(R.string.file_library_badge_file) }
}

/*
 * Draws the bottom bar for acting on a batch of selected library items, with a share button and an
 * add button. The caller owns all state: it passes the selection count, the working and sharing
 * flags, the done and total progress counters, and the two callbacks, and this function only
 * reflects them. One enabled flag drives both buttons' clickability and colours. During work, the
 * add button swaps its icon and label for a spinner and a progress text.
 */
// Batch action bar for the file library: a hairline divider above a row with
// the share button and the add button, which shows progress while working.
@Composable
private fun LibraryBatchBar(
    count: Int,
    working: Boolean,
    sharing: Boolean,
    done: Int,
    total: Int,
    onShare: () -> Unit,
    onAdd: () -> Unit,
) {
    val c = MikaTheme.colors
    // Both buttons are disabled when nothing is selected or a batch is running, so a running job
    // can't be started again; e.g. count=3 and working=false enables them, while count=3 and
    // working=true does not.
    val enabled = count > 0 && !working && !sharing
    Column(Modifier.fillMaxWidth()) {
        // A full-width box only 0.5dp tall filled with the hair colour acts as the divider line
        // above the buttons.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.hair))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 10.dp)
                .testTag("file-library-select-bar"),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The share button sizes to its content, while the add button below uses weight(1f) to
            // take the rest of the row.
            Row(
                Modifier
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.fill)
                    .clickable(enabled = enabled, role = Role.Button, onClick = onShare)
                    .testTag("file-library-share-selected")
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Icon(
                    MikaIcons.share,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (enabled) c.ink else c.ink3,
                )
                Text(
                    stringResource(R.string.file_library_share),
                    color = if (enabled) c.ink else c.ink3,
                    style = MikaType.bodyStrong,
                )
            }
            Row(
                Modifier
                    .weight(1f)
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (enabled) c.accent else c.accent.copy(alpha = 0.35f))
                    .clickable(enabled = enabled, role = Role.Button, onClick = onAdd)
                    .testTag("file-library-add-selected")
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // While working, an indeterminate spinner replaces the icon, and the label shows
                // progress from done and total (e.g. done=2, total=5).
                if (working || sharing) {
                    CircularProgressIndicator(
                        Modifier.size(16.dp),
                        color = c.onAccent,
                        strokeWidth = 2.dp,
                    )
                    // The sharing flag picks the sharing or adding string, and the label is cut to
                    // one ellipsized line so it can't grow the fixed 48dp height.
                    Text(
                        stringResource(
                            if (sharing) R.string.file_library_sharing else R.string.file_library_adding,
                            done, total,
                        ),
                        color = c.onAccent,
                        style = MikaType.label,
                        modifier = Modifier.padding(start = 8.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                } else {
                    Icon(
                        MikaIcons.listPlus,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (enabled) c.onAccent else c.onAccent.copy(alpha = 0.6f),
                    )
                    // A positive count is put into the label; at zero the generic add text shows,
                    // always dimmed because enabled is then false.
                    Text(
                        if (count > 0) stringResource(R.string.file_library_add_selected, count)
                        else stringResource(R.string.file_library_add),
                        color = if (enabled) c.onAccent else c.onAccent.copy(alpha = 0.6f),
                        style = MikaType.bodyStrong,
                        modifier = Modifier.padding(start = 7.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
