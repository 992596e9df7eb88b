/*
 * Renders the Skills tab. It runs in two modes: pending mode shows SKILL.md drafts and draft
 * app-knowledge files, and installed mode shows the user's skills, a manual import entry and the
 * app-knowledge files that are not drafts. SkillsSection holds only view state: the expanded row
 * id, the row whose action sheet is open, the draft being edited and the import flag. That state
 * decides which sheet or dialog is drawn after the lists. Every change to data goes through
 * MemoryViewModel calls. SkillBody and AppKnowledgeItem both render beneath their rows through
 * ChangesAndText, so diff lines and expanded text look the same everywhere.
 */
package com.pelberio.mika.ui

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.knowledge.AppKnowledgeStage
import com.pelberio.mika.core.knowledge.FrontMatter
import com.pelberio.mika.core.skills.SkillImport
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.ActionSheet
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.KeyboardDismissArea
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.RowActions
import com.pelberio.mika.ui.components.SheetAction
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Skills tab, pending and installed alike:
 *
 *  - pending: [ui.drafts] plus the app-knowledge drafts;
 *  - installed ([ui.installed]): "我的" with user-created / imported tags, the
 *    trial / suspended state in the subtitle, and a tap-action sheet
 *    (view full / share / restore previous / delete);
 *  - the import entry, and the app-knowledge rows that are not drafts.
 *
 * App-knowledge rows share ONE row component, [AppKnowledgeItem].
 */
@Composable
fun SkillsSection(
    vm: MemoryViewModel,
    ui: SkillsUi,
    pending: Boolean,
) {
    // one row expanded shows its full SKILL.md inline (tap toggles)
    var viewingId by remember { mutableStateOf<String?>(null) }
    // the row whose tap-action sheet is open
    var acting by remember { mutableStateOf<SkillRow?>(null) }
    // the draft being edited before approval
    var editing by remember { mutableStateOf<SkillRow?>(null) }
    // the MANUAL-import dialog (a single install from pasted SKILL.md)
    var importing by remember { mutableStateOf(false) }
    // The context is read during composition because the share action runs later, inside a click
    // lambda where LocalContext cannot be read.
    val context = LocalContext.current
    // Only one row is expanded at a time, and skill rows and app-knowledge rows share this one id.
    // For example, with viewingId "a", toggle("b") moves it to "b", and a second toggle("b") sets
    // it to null.
    fun toggle(id: String) {
        viewingId = if (viewingId == id) null else id
    }

    // Only the lists depend on this flag; the action sheet and the two dialogs further down can
    // draw in either mode.
    if (pending) {
        if (ui.drafts.isNotEmpty()) {
            GroupLabel(stringResource(R.string.skills_drafts))
            GroupCard {
                // The index only marks the first row so ListRow can style it as the top of the
                // card.
                for ((i, s) in ui.drafts.withIndex()) {
                    Column(Modifier.testTag("skill-row")) {
                        ListRow(
                            title = s.display,
                            sub = s.description?.takeIf { it.isNotBlank() },
                            first = i == 0,
                            onClick = { toggle(s.id) },
                            tag = if (s.imported) stringResource(R.string.skills_imported) else null,
                        )
                        // Even when collapsed, this shows the row's changed lines if there are
                        // any.
                        SkillBody(s, viewingId == s.id)
                        RowActions {
                            MikaButton(
                                stringResource(if (viewingId == s.id) R.string.skills_hide_full else R.string.skills_view_full),
                                { toggle(s.id) },
                                kind = ButtonKind.Tonal,
                                size = ButtonSize.Small,
                            )
                            // Accepting does not approve directly; it opens the edit dialog, and
                            // approval happens only when that dialog is saved.
                            MikaButton(stringResource(R.string.skills_accept_try), { editing = s }, size = ButtonSize.Small)
                            // Archiving drops only the draft, by its id; the saved skill it would replace stays.
                            MikaButton(stringResource(R.string.skills_archive), { vm.rejectSkill(s.id) }, kind = ButtonKind.Tonal, size = ButtonSize.Small)
                        }
                    }
                }
            }
        }
        // the MIXED app-knowledge drafts — additions AND revisions — listed
        // flatly below the SKILL.md drafts (one item shape everywhere).
        val pendingApp = ui.appKnowledge.filter { it.stage == AppKnowledgeStage.Draft }
        // The filter here keeps only Draft rows, and installed mode keeps the rest, so every
        // app-knowledge row appears in exactly one of the two modes.
        if (pendingApp.isNotEmpty()) {
            GroupLabel(stringResource(R.string.skills_app_drafts))
            GroupCard {
                for ((i, row) in pendingApp.withIndex()) {
                    AppKnowledgeItem(
                        vm = vm,
                        row = row,
                        first = i == 0,
                        expanded = viewingId == row.id,
                        onToggle = { toggle(row.id) },
                    )
                }
            }
        }
    } else {
        // installed — ONE group: user-created and imported skills together.
        // The trial / suspended state is a subtitle fragment; restore sits
        // in the tap-action sheet.
        GroupLabel(stringResource(R.string.skills_mine))
        GroupCard {
            // When nothing is installed, the note is drawn inside the card and the loop below
            // draws nothing.
            if (ui.installed.isEmpty()) EmptyNote(stringResource(R.string.skills_empty))
            for ((i, s) in ui.installed.withIndex()) {
                // Absent fragments are dropped before joining, and suspended wins over trial. For
                // example, an imported trial skill with no recent entries gets the imported and
                // trial labels joined by " · ". A skill with no fragments gets an empty string,
                // and that empty string is still passed as the tag.
                val sub = listOfNotNull(
                    if (s.userCreated) stringResource(R.string.skills_user_created) else null,
                    if (s.imported) stringResource(R.string.skills_imported) else null,
                    when {
                        s.suspended -> stringResource(R.string.skills_suspended)
                        s.trial -> stringResource(R.string.skills_trial)
                        else -> null
                    },
                    s.recent.takeIf { it.isNotEmpty() }?.let { stringResource(R.string.skills_recent, it.joinToString(" · ")) },
                ).joinToString(" · ")
                Column(Modifier.testTag("skill-row")) {
                    // Tapping an installed row opens the action sheet instead of toggling; view or
                    // hide full is reached from that sheet.
                    ListRow(
                        title = s.display,
                        sub = s.description?.takeIf { it.isNotBlank() },
                        first = i == 0,
                        tag = sub,
                        onClick = { acting = s },
                        trailing = { skillRowTrailing(s, vm) },
                    )
                    // This stays composed so that the sheet's view action can expand the row in
                    // place.
                    SkillBody(s, viewingId == s.id)
                }
            }
        }
        // MANUAL install entry — one skill pasted in whole
        GroupLabel(stringResource(R.string.skills_get))
        GroupCard {
            ListRow(
                title = stringResource(R.string.skills_import),
                sub = stringResource(R.string.skills_import_sub),
                first = true,
                onClick = { importing = true },
                trailing = { Text("›", color = MikaTheme.colors.ink3) },
            )
        }
        // app-owned files — not ours to delete. Installed mode shows only the
        // rows that are not drafts; the drafts are in the pending tab.
        val appInUse = ui.appKnowledge.filter { it.stage != AppKnowledgeStage.Draft }
        // This is the complement of the pending-mode Draft filter.
        if (appInUse.isNotEmpty()) {
            GroupLabel(stringResource(R.string.skills_app_knowledge))
            GroupCard {
                for ((i, row) in appInUse.withIndex()) {
                    AppKnowledgeItem(
                        vm = vm,
                        row = row,
                        first = i == 0,
                        expanded = viewingId == row.id,
                        onToggle = { toggle(row.id) },
                    )
                }
            }
        }
    }

    // the row action sheet; restore shows only when the skill can be restored.
    acting?.let { s ->
        ActionSheet(
            title = s.display,
            actions = listOfNotNull(
                SheetAction(stringResource(if (viewingId == s.id) R.string.skills_hide_full else R.string.skills_view_full)) { toggle(s.id) },
                SheetAction(stringResource(R.string.skills_share)) {
                    // The plain-text share carries the display name as the subject and, as the
                    // text, the markdown passed through SkillImport.shareable.
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, s.display)
                        .putExtra(Intent.EXTRA_TEXT, SkillImport.shareable(s.markdown))
                    // The chooser has no title and lets the user pick the target app each time.
                    context.startActivity(Intent.createChooser(send, null))
                },
                if (s.canRestore) SheetAction(stringResource(R.string.skills_restore_prev)) { vm.restorePreviousSkill(s.name) } else null,
                SheetAction(stringResource(R.string.confirm_delete), destructive = true) {
                    // Deleting from the sheet goes by name.
                    vm.deleteSkill(s.name)
                },
            ),
            onDismiss = { acting = null },
        )
    }

    // manual import — paste one skill; a failure stays VISIBLE in the dialog.
    if (importing) {
        // This state is remembered inside the importing branch, so it leaves composition when the
        // dialog closes. Reopening the dialog therefore starts with empty text and no error.
        var text by remember { mutableStateOf("") }
        // This holds the message returned by importSkill; null means nothing is shown.
        var problem by remember { mutableStateOf<String?>(null) }
        // Confirm is disabled while the text is blank. A null result from importSkill closes the
        // dialog, and any other result keeps it open with the message shown in the form.
        MikaDialog(
            onDismiss = { importing = false },
            title = { Text(stringResource(R.string.import_dialog_title)) },
            body = {
                KeyboardDismissArea {
                    SkillImportForm(
                        md = text, onMd = { text = it },
                        error = problem, onErrorDismiss = { problem = null },
                    )
                }
            },
            confirm = {
                TextButton(
                    enabled = text.isNotBlank(),
                    onClick = {
                        val err = vm.importSkill(text)
                        if (err == null) importing = false else problem = err
                    },
                ) { Text(stringResource(R.string.import_action)) }
            },
            dismiss = { TextButton(onClick = { importing = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // draft edit before approval — saving approves the edited text.
    editing?.let { s ->
        var text by remember(s.id) { mutableStateOf(s.markdown) }
        // The text is remembered per draft id and starts from the draft's markdown. Save passes
        // the edited text to approveSkill and closes the dialog; cancel or dismiss throws the
        // edits away.
        MikaDialog(
            onDismiss = { editing = null },
            title = { Text(stringResource(R.string.skills_drafts)) },
            body = {
                KeyboardDismissArea {
                    SkillEditForm(md = text, onMd = { text = it })
                }
            },
            confirm = {
                TextButton(
                    onClick = {
                        vm.approveSkill(s.id, text)
                        editing = null
                    },
                ) { Text(stringResource(R.string.save)) }
            },
            dismiss = { TextButton(onClick = { editing = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/**
 * The skill body without its front matter; the whole markdown when the header
 * has no name or the body is blank.
 */
fun skillPreviewBody(markdown: String): String {
    // The parse splits the markdown into a header map and the body that follows it.
    val (head, body) = FrontMatter.parse(markdown)
    // The body is used only if the header has a String name and the body is not blank. For
    // example, a header with a name but an empty body returns the full markdown, and so does
    // markdown with no name at all.
    return if (head["name"] is String && body.isNotBlank()) body else markdown
}

/** The diff lines plus, when expanded, the skill body — as rows beneath a list row. */
@Composable
private fun ChangesAndText(changed: List<String>, expanded: Boolean, content: @Composable () -> Unit) {
    // If there are no changed lines and the row is collapsed, nothing is emitted, so no empty
    // padded column appears under the row.
    val c = MikaTheme.colors
    if (changed.isEmpty() && !expanded) return
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp)
    ) {
        if (changed.isNotEmpty()) {
            Text(stringResource(R.string.skills_changed_lines), color = c.ink3, style = MikaType.hint)
            for (line in changed) {
                // A line starting with "+" is drawn in the ok colour, and every other line in the
                // bad colour.
                Text(line, color = if (line.startsWith("+")) c.ok else c.bad, style = MikaType.hint)
            }
        }
        // The content composes only when expanded, so the caller's content lambda does no work
        // while the row is collapsed.
        if (expanded) content()
    }
}

/**
 * One app-knowledge FILE as a list row — the shared render for pending and
 * installed mode. The view button expands the text inline; drafts can be
 * accepted for trial; every row but verified or replaced ones can be archived.
 */
@Composable
private fun AppKnowledgeItem(
    vm: MemoryViewModel,
    row: AppKnowledgeRow,
    first: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    // A replaced row shows the replaced label whatever its stage; otherwise the label follows the
    // stage.
    val stageLabel = if (row.replaced) {
        tr(R.string.skills_app_replaced)
    } else when (row.stage) {
        // Draft labels say whether the draft is a revision of an existing file or a new addition.
        AppKnowledgeStage.Draft ->
            tr(if (row.revision) R.string.skills_app_revision else R.string.skills_app_addition)
        AppKnowledgeStage.Trial -> stringResource(R.string.skills_trial)
        AppKnowledgeStage.Verified -> tr(R.string.skills_verified)
        AppKnowledgeStage.Archived -> tr(R.string.skills_archived)
    }
    Column {
        ListRow(
            title = row.name,
            sub = stageLabel,
            first = first,
            onClick = onToggle,
        )
        // App-knowledge text is shown as the raw markdown, without skillPreviewBody stripping the
        // front matter.
        ChangesAndText(row.changedLines, expanded) {
            Text(row.markdown, color = MikaTheme.colors.ink2, style = MikaType.hint, modifier = Modifier.padding(top = 6.dp))
        }
        RowActions {
            MikaButton(
                stringResource(if (expanded) R.string.skills_hide_full else R.string.skills_view_full),
                onToggle,
                kind = ButtonKind.Tonal,
                size = ButtonSize.Small,
            )
            // Only drafts get the accept button, and approveAppDraft is called by row id.
            if (row.stage == AppKnowledgeStage.Draft) {
                MikaButton(stringResource(R.string.skills_accept_try), { vm.approveAppDraft(row.id) }, size = ButtonSize.Small)
            }
            // The archive button shows for Draft, Trial and Archived rows, but not for Verified
            // rows or rows marked replaced.
            if (row.stage != AppKnowledgeStage.Verified && !row.replaced) {
                MikaButton(stringResource(R.string.skills_archive), { vm.rejectAppDraft(row.id) }, kind = ButtonKind.Tonal, size = ButtonSize.Small)
            }
        }
    }
}

/**
 * Draws a skill's changed lines and, when expanded, its body with front matter removed, shown in
 * SkillReadingView.
 */
@Composable
private fun SkillBody(r: SkillRow, expanded: Boolean) {
    // collapsed, only the diff lines (if any) show — the reader is a tap away
    ChangesAndText(r.changedLines, expanded) {
        // Keying on the markdown means the front matter is parsed again only when the text
        // changes, not on every recomposition.
        val text = remember(r.markdown) { skillPreviewBody(r.markdown) }
        SkillReadingView(text)
    }
}
