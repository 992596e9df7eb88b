/*
 * The pieces of the memory data pages around MemoryScreen: which page is open, the web-sites
 * page state and page, the saved-routes page, the saved-data entry cards, the pending-memory list,
 * the clear entry and the small labels and notices the page shares.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.cap.web.SiteEntry
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.SubPage
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

/** The pages of the memory data screen. */
enum class MemoryDataPage { Home, WebSites, Routes }

/** The known web sites and what can be done to their logins, by host. */
class WebSitesState(
    val sites: List<SiteEntry>,
    val showLogin: (String) -> Unit,
    val logout: (String) -> Unit,
    val logoutAll: () -> Unit,
)

/** The web sites Mika keeps logins for; a row opens the login, its action logs out. */
@Composable
fun WebSitesScreen(state: WebSitesState, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    SubPage(title = stringResource(R.string.settings_saved_data), onBack = onBack) {
        if (state.sites.isEmpty()) { GroupLabel(""); EmptyNote(stringResource(R.string.memory_empty)) }
        else {
            GroupLabel("")
            GroupCard {
                state.sites.forEachIndexed { i, site ->
                    ListRow(title = site.host, first = i == 0, onClick = { state.showLogin(site.host) },
                        trailing = { TextButton(onClick = { state.logout(site.host) }) { Text(tr(R.string.confirm_delete)) } })
                }
            }
            GroupCard {
                ListRow(title = stringResource(R.string.routes_clear_all), first = true, titleColor = MikaTheme.colors.bad,
                    onClick = state.logoutAll)
            }
        }
    }
}

/** The saved routes: their count and a confirmed clear. */
@Composable
fun RoutesScreen(count: Int?, onClear: () -> Unit, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val confirmClear = remember { mutableStateOf(false) }
    SubPage(title = stringResource(R.string.routes_saved), onBack = onBack) {
        GroupLabel("")
        GroupCard { with(RoutesGroupContent(count, confirmClear)) { invoke() } }
    }
    if (confirmClear.value) MikaDialog(
        onDismiss = { confirmClear.value = false },
        title = { Text(stringResource(R.string.routes_clear_all)) },
        confirm = { TextButton(onClick = { confirmClear.value = false; onClear() }) { Text(tr(R.string.confirm_delete)) } },
        dismiss = { TextButton(onClick = { confirmClear.value = false }) { cancelLabel() } },
    )
}

/** The entries to the web-sites and routes pages; a missing count hides its entry. */
@Composable
internal fun SavedDataCards(webSitesCount: Int?, routes: Int?, onOpenWebSites: () -> Unit, onOpenRoutes: () -> Unit) {
    var first = true
    if (webSitesCount != null) {
        ListRow(icon = MikaIcons.globe, title = tr(R.string.settings_saved_data), first = true,
            value = webSitesCount.toString(), showChevron = true, onClick = onOpenWebSites)
        first = false
    }
    if (routes != null) {
        ListRow(icon = MikaIcons.route, title = stringResource(R.string.routes_saved), first = first,
            value = trPlural(R.plurals.routes_count, routes), showChevron = true, onClick = onOpenRoutes)
    }
}

/** The pending memories, each with approve and delete. */
@Composable
internal fun ColumnScope.PendingMemories(ui: MemoryUi, vm: MemoryViewModel) {
    ui.pending.forEachIndexed { i, r ->
        MemoryRow(r, i == 0) { vm.approvePending(r.id) }
        com.pelberio.mika.ui.components.RowActions {
            Link(stringResource(R.string.save)) { vm.approvePending(r.id) }
            Link(stringResource(R.string.confirm_delete)) { vm.delete(r.id) }
        }
    }
}

/** The clear-all entry that starts the two-step clear. */
@Composable
internal fun ColumnScope.MemoryAdvanced(vm: MemoryViewModel) {
    ListRow(title = stringResource(R.string.memory_clear_q), first = true, titleColor = MikaTheme.colors.bad,
        onClick = vm::startClear)
}

/** Shown when the memory files could not be read. */
@Composable
internal fun BrokenNotice() {
    ListRow(title = stringResource(R.string.op_failed), first = true)
}

@Composable
internal fun ConfirmClearLabel(ui: MemoryUi) =
    Text(stringResource(if (ui.clearStage == 1) R.string.memory_clear_q else R.string.confirm_delete), color = MikaTheme.colors.bad)

@Composable
internal fun cancelLabel() = Text(stringResource(R.string.cancel))

@Composable
internal fun saveLabel() = Text(stringResource(R.string.save))

@Composable
internal fun dismissLabel() = Text(stringResource(R.string.cancel))
