/*
 * Compose screens for browsing and editing stored memory data. MemoryDataScreen keeps a saveable
 * page value and swaps between the memory home page and the web-site and route subpages.
 * MemoryScreen collects the view model's ui state and renders one of three segments, then
 * switches, task memories, saved-data cards and advanced settings, with a message dialog and a
 * two-stage clear dialog on top. Every user action goes straight to the view model, and the next
 * ui emission recomposes the page. Each composable keeps its own dialog state in remember, so
 * tapping a row opens an action sheet first and only then an editor.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelberio.mika.R
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.memory.TaskMemory
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.uiLocale
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.ui.components.ActionSheet
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.KeyboardDismissArea
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaNoticeDialog
import com.pelberio.mika.ui.components.MikaSelect
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.MikaTextField
import com.pelberio.mika.ui.components.SearchField
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.components.SheetAction
import com.pelberio.mika.ui.components.SubPage
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 段控件各选项的 testTag。 */
private val SEGMENT_TAGS = Segment.entries.map { "segment-${it.name}" }

/**
 * A getter rather than a stored list, so labels are rebuilt through tr on every read. Its order
 * (fact, preference, procedure) is also the order of groups on screen and the index table for
 * EditDialog: dropdown index 2 maps to procedure.
 */
private val KIND_GROUPS: List<Pair<MemoryKind, String>>
    get() = listOf(
        MemoryKind.fact to tr(R.string.memory_about_you),
        MemoryKind.preference to tr(R.string.memory_preferences),
        MemoryKind.procedure to tr(R.string.memory_procedures),
    )

/** 新增时的类型下拉项，和 [KIND_GROUPS] 同序，让下标对得上类型。 */
internal val KIND_NAMES: List<String>
    get() = listOf(
        tr(R.string.memory_fact), tr(R.string.memory_preferences), tr(R.string.memory_procedures),
    )

/**
 * 在 IO 线程建数据存管 VM；建好之前为 null。
 */
@Composable
fun rememberMemoryViewModel(runtime: MemoryRuntime): State<MemoryViewModel?> {
    // The scope belongs to the calling composition and is cancelled when that composition leaves,
    // so whatever the loader launches in it shares that lifetime.
    val scope = rememberCoroutineScope()
    // The state starts at null and the producer restarts when runtime changes; the remembered
    // state is not keyed, so a previous view model stays visible until the new load finishes.
    return produceState<MemoryViewModel?>(null, runtime) {
        // Only the loading runs on the IO dispatcher; withContext resumes on the producer's
        // context before value is assigned.
        value = withContext(Dispatchers.IO) { loadMemoryViewModel(runtime, scope) }
    }
}

/**
 * 数据存管的入口：首页是记忆页，从其中的入口在本页推起网站监听或对话路线子页。
 * 当前页经 [rememberSaveable] 保存。
 */
@Composable
fun MemoryDataScreen(
    viewModel: MemoryViewModel,
    sites: WebSitesState,
    routeCount: Int?,
    clearRoutes: () -> Unit,
    exit: () -> Unit,
) {
    // The page enum is saved, so the open subpage survives configuration changes.
    var page by rememberSaveable { mutableStateOf(MemoryDataPage.Home) }
    // One lambda shared by the back gesture and both subpages' back buttons, so all three return
    // the same way.
    val toHome = { page = MemoryDataPage.Home }
    // 在子页上时手势返回先回入口页；入口页上的返回交给下面的各页自己的 BackHandler 收
    if (page != MemoryDataPage.Home) BackHandler(onBack = toHome)
    when (page) {
        MemoryDataPage.Home -> MemoryScreen(
            viewModel, exit,
            webSitesCount = sites.sites.size, onOpenWebSites = { page = MemoryDataPage.WebSites },
            routes = routeCount, onOpenRoutes = { page = MemoryDataPage.Routes },
        )
        MemoryDataPage.WebSites -> WebSitesScreen(sites, onBack = toHome)
        MemoryDataPage.Routes -> RoutesScreen(routeCount, onClear = clearRoutes, onBack = toHome)
    }
}

/**
 * 记忆页：条目、技能、待处理三段，外加开关与清空。
 */
@Composable
fun MemoryScreen(
    vm: MemoryViewModel,
    onBack: () -> Unit,
    /** 仅数据存管入口传：网站监听列表的条数和入口；记忆入口不传，这组分区就不显示。 */
    webSitesCount: Int? = null,
    onOpenWebSites: () -> Unit = {},
    /** 同上：对话路线条数和入口。 */
    routes: Int? = null,
    onOpenRoutes: () -> Unit = {},
) {
    // 系统返回等同点返回按钮
    BackHandler(onBack = onBack)
    // Every emission of the ui flow recomposes the whole page.
    val ui by vm.ui.collectAsState()
    // 搜索框开关：默认收起，点右上的放大镜展开；有查询词时也展开。
    // 收起时顺手清查询，否则收着还在过滤列表
    var searching by rememberSaveable { mutableStateOf(false) }
    // 技能段不搜索
    val searchable = ui.segment != Segment.Skills
    SubPage(
        title = stringResource(R.string.settings_memory_data), onBack = onBack,
        actions = if (searchable) ({
            BarIconButton(
                MikaIcons.search, stringResource(R.string.search),
                onClick = {
                    searching = !searching
                    if (!searching) vm.search("")
                },
            )
        }) else null,
    ) {
        // 有读取失败的说明时，顶上放一张提示卡
        ui.brokenNotice?.let { GroupCard { BrokenNotice() } }
        // 段标题带计数，让人不点进去就知道有没有东西待处理
        val pendingLabel = if (ui.pendingCount > 0) stringResource(R.string.memory_pending_n, ui.pendingCount) else stringResource(R.string.memory_pending)
        // Label order must match Segment.entries, because the control reports and receives a plain
        // index that is mapped through that list.
        val segmentLabels = listOf(stringResource(R.string.memory_memory), stringResource(R.string.memory_skills), pendingLabel)
        SegmentedControl(segmentLabels, Segment.entries.indexOf(ui.segment),
            { vm.select(Segment.entries[it]) }, optionTags = SEGMENT_TAGS)
        // The field also shows when the query is non-empty, so a query still held by the view
        // model stays visible and editable even if the toggle is off.
        if (searchable && (searching || ui.query.isNotEmpty()))
            SearchField(ui.query, vm::search, stringResource(R.string.search), Modifier.testTag("memory-search"))

        when (ui.segment) {
            Segment.Memories -> MemoryEntries(vm, ui)

            Segment.Skills -> SkillsSection(vm, ui.skills, pending = false)

            Segment.Pending -> {
                // 判据是数量不是 ui.pending：查询词过滤可能把列表滤空，
                // 这时说 “nothing waiting” 就是骗人了。
                val isEmpty = ui.pendingCount == 0
                // Since this checks the count while the list below checks the filtered list, a
                // query that filters out every pending item shows neither the empty note nor the
                // list.
                if (isEmpty) { GroupLabel(""); EmptyNote(stringResource(R.string.memory_nothing_pending)) }
                if (ui.pending.isNotEmpty()) {
                    GroupLabel(stringResource(R.string.memory_pending_title))
                    GroupCard { PendingMemories(ui, vm) }
                }
                // Skills are listed below pending memories in this segment, and only here with the
                // add entry enabled.
                SkillsSection(vm, ui.skills, pending = true)
            }
        }

        // 记忆开关，后接任务记忆
        GroupLabel(stringResource(R.string.memory_switches))
        GroupCard {
            SwitchRow(stringResource(R.string.memory_write), stringResource(R.string.memory_write_sub), ui.writeEnabled, first = true) { vm.setWriteEnabled(it) }
            SwitchRow(stringResource(R.string.memory_long_grant), stringResource(R.string.memory_long_grant_sub), ui.longveilGrant) { vm.setLongveilGrant(it) }
            SwitchRow(stringResource(R.string.memory_sentinel_boundary), stringResource(R.string.memory_sentinel_boundary_sub), ui.memorySafety) { vm.setMemorySafety(it) }
            SwitchRow(stringResource(R.string.memory_visual), stringResource(R.string.memory_visual_sub), ui.visualMemory) { vm.setVisualMemory(it) }
            // Any dreamState other than "on" or "edited", including unknown strings, is shown as
            // off.
            val dreamLabel = when (ui.dreamState) {
                "on" -> stringResource(R.string.memory_dream_on)
                "edited" -> stringResource(R.string.memory_dream_edited)
                else -> stringResource(R.string.memory_dream_off)
            }
            ListRow(null, stringResource(R.string.memory_dream), dreamLabel, onClick = { vm.openDream() })
        }
        TaskMemoriesSection(vm)

        // 只有传了网站或路线条数时才显示「已存数据」分区
        if (webSitesCount != null || routes != null) {
            GroupLabel(stringResource(R.string.settings_saved_data))
            GroupCard { SavedDataCards(webSitesCount, routes, onOpenWebSites, onOpenRoutes) }
        }

        GroupCard { MemoryAdvanced(vm) }
    }
    MemoryMessage(vm, ui.message)
    // Stage 0 hides the dialog, stage 1 asks the first question, and any higher stage shows the
    // final warning; dismissing and the cancel button both go through cancelClear.
    if (ui.clearStage > 0) MikaDialog(
        onDismissRequest = vm::cancelClear,
        title = { Text(stringResource(if (ui.clearStage == 1) R.string.memory_clear_q else R.string.memory_clear_sure)) },
        text = { Text(stringResource(if (ui.clearStage == 1) R.string.memory_clear_body else R.string.memory_clear_final)) },
        confirmButton = {
            TextButton(onClick = vm::confirmClear, modifier = Modifier.testTag("confirm-clear")) { ConfirmClearLabel(ui) }
        },
        dismissButton = { TextButton(onClick = vm::cancelClear) { cancelLabel() } },
    )
}

/**
 * 任务记忆列表：点一条弹出删除。
 */
@Composable
private fun TaskMemoriesSection(vm: MemoryViewModel) {
    val tasks by vm.tasks.collectAsState()
    // The early return skips everything below, including the remembered sheet target, so an empty
    // list renders nothing at all.
    if (tasks.isEmpty()) return
    // 点行有删除：那条任务记忆作废了可以只删它，不必整张清空
    var acting by remember { mutableStateOf<TaskMemory?>(null) }
    GroupLabel(stringResource(R.string.memory_tasks_title))
    GroupCard {
        tasks.forEachIndexed { i, t ->
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm", uiLocale()).format(Date(t.createdAt))
            // 主文写目标；时间日期和产出贴在下头，产出为空就撤
            val sub = listOfNotNull(date, t.conclusion.takeIf { !it.isBlank() }).joinToString(" · ")
            ListRow(null, t.goal, sub, i == 0, onClick = { acting = t })
        }
    }
    acting?.let { t ->
        ActionSheet(t.goal, listOf(
            SheetAction(stringResource(R.string.confirm_delete), destructive = true) { vm.deleteTask(t.id); acting = null },
        ), onDismiss = { acting = null })
    }
}

@Composable
fun MemoryEntries(vm: MemoryViewModel, ui: MemoryUi, allowAdd: Boolean = true) {
    var editing by remember { mutableStateOf<Row?>(null) }
    // 动作面板的对象：点行开的是操作面板而非直接编辑
    var acting by remember { mutableStateOf<Row?>(null) }
    var adding by remember { mutableStateOf(false) }  // 手动加一条
    // With no rows the note text depends on the query: a blank query means nothing is stored, a
    // non-blank one means nothing matched.
    if (ui.rows.isEmpty()) { GroupLabel(""); EmptyNote(stringResource(if (ui.query.isBlank()) R.string.memory_empty else R.string.not_found)) }
    // Rows are split per kind by filtering ui.rows, keeping the view model's order inside each
    // group; only the first row of each card is flagged first.
    KIND_GROUPS.forEach { (kind, label) ->
        val rows = ui.rows.filter { it.kind == kind }
        if (rows.isNotEmpty()) {
            GroupLabel(label)
            GroupCard { rows.forEachIndexed { i, r ->
                MemoryRow(r, i == 0) { acting = r }
            } }
        }
    }
    if (allowAdd) { GroupLabel(""); GroupCard { ListRow(MikaIcons.plus, stringResource(R.string.memory_add), first = true, tint = MikaTheme.colors.accent, tone = TileTone.Accent, onClick = { adding = true }) } }
    // The sheet shows the memory text as its title; edit hands the row to the edit dialog, and pin
    // flips the row's current pinned flag.
    acting?.let { r ->
        ActionSheet(r.content, listOf(
            SheetAction(stringResource(R.string.edit_it)) { editing = r },
            SheetAction(stringResource(if (r.pinned) R.string.unpin else R.string.pin)) { vm.setPinned(r.id, !r.pinned) },
            // 没有「取消」项：关掉面板即可
            SheetAction(stringResource(R.string.confirm_delete), destructive = true) { vm.delete(r.id) },
        ), onDismiss = { acting = null })
    }
    // The kind argument from the dialog is ignored here, so editing never changes a memory's kind.
    editing?.let { r ->
        EditDialog(stringResource(R.string.edit_it), r.content, r.keywords, onDismiss = { editing = null }) { c, k, _ ->
            vm.edit(r.id, c, k); editing = null
        }
    }
    // Adding starts from empty content and keywords and shows the kind dropdown, whose choice is
    // passed to vm.add.
    if (adding) EditDialog(
        title = stringResource(R.string.memory_add), content = "", keywords = emptyList(),
        onDismiss = { adding = false }, withKind = true,
    ) { c, k, kind -> vm.add(kind, c, k); adding = false }
}

@Composable
fun MemoryMessage(vm: MemoryViewModel, message: String?) {
    // A non-null message is shown as a notice; closing it calls dismissMessage so the view model
    // clears it.
    message?.let { m -> MikaNoticeDialog(m, vm::dismissMessage) }
}

@Composable
internal fun SwitchRow(title: String, subtitle: String, on: Boolean, first: Boolean = false, onChange: (Boolean) -> Unit) {
    // The row has no onClick; only the switch toggles, reporting the new value to onChange.
    ListRow(null, title, subtitle, first, trailing = { MikaSwitch(on, onChange) })
}

@Composable
internal fun MemoryRow(r: Row, first: Boolean, onClick: () -> Unit) {
    // The pinned prefix is glued directly before the source, and a replaced text adds a second
    // line: a pinned row with a replaced value gives "<prefix><source>\n<was …>".
    val prefix = if (r.pinned) stringResource(R.string.memory_pinned_prefix) else ""
    val was = r.replaces?.let { stringResource(R.string.memory_was, it) }
    val sub = listOfNotNull(prefix + r.source, was).joinToString("\n")
    Box(Modifier.testTag("memory-row")) {
        ListRow(null, r.content, sub, first, onClick = onClick)
    }
}

/** 强调色文字链接。 */
@Composable
fun Link(text: String, onClick: () -> Unit) {
    // clickable comes before padding, so the padding lies inside the tappable area.
    Text(
        text, fontWeight = FontWeight.Medium, style = MikaType.hint,
        color = MikaTheme.colors.accent,
        modifier = Modifier.clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

@Composable
private fun EditDialog(
    title: String, content: String, keywords: List<String>,
    onDismiss: () -> Unit, withKind: Boolean = false,
    onSave: (String, List<String>, MemoryKind) -> Unit,
) {
    // The dropdown index starts at 0, so without the kind selector onSave always receives the fact
    // kind. These states are remembered without keys, so content and keywords are read only when
    // the dialog first composes.
    var kind by remember { mutableIntStateOf(0) }
    var text by remember { mutableStateOf(content) }
    var words by remember { mutableStateOf(keywords.joinToString(" ")) }
    MikaDialog(onDismissRequest = onDismiss, title = { Text(title) }, text = {
        // 点空白处收起键盘
        KeyboardDismissArea { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (withKind) MikaSelect(KIND_NAMES, kind, { kind = it })
            MikaTextField(text, { text = it }, Modifier.fillMaxWidth(), stringResource(R.string.content_ph), autoFocus = true)
            MikaTextField(words, { words = it }, Modifier.fillMaxWidth(), stringResource(R.string.keywords_ph))
        } }
    }, confirmButton = {
        TextButton(modifier = Modifier.testTag("memory-save"), onClick = {
            val keywords = words.split(Regex("\\s+")).filter { !it.isBlank() }
            onSave(text, keywords, KIND_GROUPS[kind].first)
        }) { saveLabel() }
    }, dismissButton = { TextButton(onClick = onDismiss) { dismissLabel() } })
}
