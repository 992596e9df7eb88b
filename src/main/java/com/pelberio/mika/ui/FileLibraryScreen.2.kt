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
package com.pelberio.mika.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.ui.components.ActionSheet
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The onAdded callback returns false when the target draft cannot be shown here, which raises the
 * saved-elsewhere notice. The onOpenSource callback returns false when opening failed. The
 * addBatch and shareBatch parameters default to LibraryFileActions and are used only by the
 * selection-mode batch paths. Single-row add and share always call LibraryFileActions directly.
 */
@Composable
fun FileLibraryScreen(
    vm: ChatViewModel,
    initialConversation: String?,
    fromDrawer: Boolean,
    onBack: () -> Unit,
    onAdded: (String) -> Boolean,
    onOpenSource: (String, ChatTarget) -> Boolean = { _, _ -> false },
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
                LibraryFileActions.addAllToDraft(context, vm, target, listOf(row.source)) { _, _ -> }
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
        val sources = allRows.filter { it.key in selected }.map { it.source }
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
        val sources = allRows.filter { it.key in selected }.map { it.source }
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
    LaunchedEffect(rowKeys) {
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
                                                    actionsAvailable = withContext(Dispatchers.IO) {
                                                        LibraryFileActions.isAvailable(context, row.source)
                                                    }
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
                    if (conversationId == null || !onOpenSource(conversationId, item.source.target)) {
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
                        onClick = {
                            working = true
                            scope.launch {
                                // Preview holds the working flag for its duration. The flag is
                                // cleared in finally before a false result raises the preview
                                // error.
                                val opened = try {
                                    LibraryFileActions.preview(context, item.source)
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
                        onClick = {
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
                        onClick = {
                            working = true
                            scope.launch {
                                // Sharing one file reuses the batch share with a one-item list. A
                                // result of zero shared raises the share error.
                                val outcome = try {
                                    LibraryFileActions.shareAll(context, listOf(item.source)) { _, _ -> }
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
