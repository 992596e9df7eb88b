/*
 * Builds the live speech recognition settings: a service row that either picks or opens a service,
 * and a FunASR setup page whose segmented control switches between a local server form and one
 * cloud form per Bailian region. FunAsrSetupPage owns the selected tab and passes saved values
 * down. Each form keeps its own editable copies in remembered state and reports upward only
 * through its save or clear callbacks. Validation runs again on every recomposition from the
 * current text, so footers and the save button's enabled flag follow the input as it is typed. The
 * shared probe state swaps the button label, blocks saving while a test runs, and shows its error
 * under whichever form is visible.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.components.SelectChip
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import com.pelberio.mika.voice.AsrLanguage
import com.pelberio.mika.voice.BailianProtocol
import com.pelberio.mika.voice.BailianRegion
import com.pelberio.mika.voice.FunAsrProtocol

/**
 * Tapping the row picks the service only when it is configured; otherwise the same tap opens its
 * setup. The trailing slot shows either an edit link or a not-set pill, each followed by a
 * chevron.
 */
@Composable
fun LiveServiceRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    configured: Boolean,
    first: Boolean,
    tag: String,
    onPick: () -> Unit,
    onOpen: () -> Unit,
) {
    val c = MikaTheme.colors
    RadioRow(
        label = title,
        selected = selected,
        onClick = { if (configured) onPick() else onOpen() },
        subtitle = subtitle,
        first = first,
    ) {
        if (configured) {
            // The edit link has its own click target calling onOpen, so on a configured row a tap
            // here opens setup while a tap elsewhere on the row picks the service.
            Row(
                modifier = Modifier
                    .clip(MikaShapes.pill)
                    .clickable(onClick = onOpen)
                    .padding(start = 8.dp, top = 6.dp, bottom = 6.dp)
                    .testTag(tag),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(tr(R.string.speech_doubao_edit), color = c.ink2, style = MikaType.value)
                RowChevron()
            }
        } else {
            StatusPill(tr(R.string.settings_not_set), PillTone.Neutral)
            RowChevron()
        }
    }
}

/**
 * Both cloud tabs use one format string, filled in with the translated region name.
 */
fun funAsrTabName(tab: FunAsrTab): String = when (tab) {
    FunAsrTab.Local -> tr(R.string.speech_funasr_tab_local)
    FunAsrTab.Beijing -> tr(R.string.speech_bailian_tab, tr(R.string.speech_bailian_beijing))
    FunAsrTab.Singapore -> tr(R.string.speech_bailian_tab, tr(R.string.speech_bailian_singapore))
}

/**
 * The when is exhaustive over AsrLanguage, so adding an enum entry will not compile until it is
 * given a string here.
 */
fun asrLanguageName(language: AsrLanguage): String = tr(
    when (language) {
        AsrLanguage.Auto -> R.string.speech_asr_language_auto
        AsrLanguage.Chinese -> R.string.speech_asr_language_zh
        AsrLanguage.English -> R.string.speech_asr_language_en
        AsrLanguage.Japanese -> R.string.speech_asr_language_ja
        AsrLanguage.Cantonese -> R.string.speech_asr_language_yue
        AsrLanguage.Korean -> R.string.speech_asr_language_ko
    },
)

/**
 * Shows one chip per AsrLanguage in enum order. It holds no state of its own: the caller owns the
 * selection and updates it through onSelect.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LanguagePicker(selected: AsrLanguage, onSelect: (AsrLanguage) -> Unit) {
    GroupLabel(tr(R.string.speech_asr_language))
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("speech-asr-language"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        AsrLanguage.entries.forEach { option ->
            SelectChip(
                label = asrLanguageName(option),
                selected = option == selected,
                onClick = { onSelect(option) },
            )
        }
    }
}

@Composable
fun FunAsrSetupPage(
    start: FunAsrTab,
    saved: FunAsrSaved,
    probe: LiveProbeUi,
    onTab: () -> Unit,
    onSaveLocal: (String, AsrLanguage) -> Unit,
    onSaveBailian: (BailianInput) -> Unit,
    onClearBailian: (BailianRegion) -> Unit,
    onBack: () -> Unit,
) {
    // start seeds the tab only on first composition; a later change to start does not move the
    // selected tab.
    var tab by remember { mutableStateOf(start) }
    Page(tr(R.string.speech_funasr_service), onBack) {
        // The options and the index mapping both come from FunAsrTab.entries in the same order, so
        // ordinal and entries[it] convert back and forth. For example, picking segment 2 selects
        // entries[2].
        SegmentedControl(
            options = FunAsrTab.entries.map { funAsrTabName(it) },
            selected = tab.ordinal,
            onSelect = {
                tab = FunAsrTab.entries[it]
                onTab()
            },
            modifier = Modifier
                .padding(top = 4.dp, bottom = 8.dp)
                .testTag("speech-funasr-tabs"),
        )
        // Copied into a local so the null check below smart-casts it for the cloud branch.
        val region = tab.region
        // A tab without a cloud region is the local server.
        if (region == null) {
            // Switching to a cloud tab removes this form from composition, so returning to the
            // local tab seeds its fields from the saved values again.
            LocalFunAsr(saved.url, saved.localLanguage, probe, onSaveLocal)
        } else {
            // Keying by region discards BailianFunAsr's remembered fields when the region changes.
            // Without it, a key or model typed on the Beijing tab would stay in the Singapore
            // form, because both tabs use the same call site.
            key(region) {
                // Defaults when a region has nothing saved: model fun-asr-realtime, empty
                // workspace, Auto language. The region counts as configured when saved.keys
                // contains it.
                BailianFunAsr(
                    region = region,
                    configured = region in saved.keys,
                    savedModel = saved.models[region] ?: "fun-asr-realtime",
                    savedWorkspace = saved.workspaces[region].orEmpty(),
                    savedLanguage = saved.languages[region] ?: AsrLanguage.Auto,
                    probe = probe,
                    onSave = onSaveBailian,
                    onClear = onClearBailian,
                )
            }
        }
    }
}

@Composable
private fun LocalFunAsr(
    savedUrl: String?,
    savedLanguage: AsrLanguage,
    probe: LiveProbeUi,
    onSave: (String, AsrLanguage) -> Unit,
) {
    val c = MikaTheme.colors
    // A null saved URL becomes an empty field.
    var address by remember { mutableStateOf(savedUrl.orEmpty()) }
    var language by remember { mutableStateOf(savedLanguage) }
    // Recomputed from the current text on every recomposition; null marks the address as unusable
    // and disables saving.
    val url = FunAsrProtocol.normalize(address)
    Text(
        tr(R.string.speech_funasr_setup_hint),
        modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
        color = c.ink2,
        fontSize = 14.5.sp,
        lineHeight = 22.sp,
    )
    GroupLabel(tr(R.string.speech_funasr_server))
    GroupCard {
        InputRow(
            label = tr(R.string.speech_funasr_address),
            value = address,
            onValue = { address = it },
            placeholder = tr(R.string.speech_funasr_enter_address),
            first = true,
            keyboard = KeyboardType.Uri,
            labelWidth = 84.dp,
            modifier = Modifier.testTag("speech-funasr-address"),
        )
    }
    // A blank address shows no error and only leaves saving disabled. When the normalized URL
    // differs from the trimmed text, the footer shows it, so the user can see the exact value that
    // will be saved.
    if (address.isNotBlank() && url == null) {
        FooterNote(
            tr(R.string.speech_funasr_invalid),
            modifier = Modifier.padding(top = 8.dp),
            color = c.bad,
        )
    } else if (url != null && url != address.trim()) {
        FooterNote(url, modifier = Modifier.padding(top = 8.dp))
    }
    LanguagePicker(language) { language = it }
    FooterNote(tr(R.string.speech_funasr_privacy), modifier = Modifier.padding(top = 8.dp))
    // The click handler also checks url for null, even though enabled already requires a URL.
    MikaButton(
        text = tr(if (probe.testing) R.string.speech_live_testing else R.string.speech_live_save),
        onClick = { url?.let { onSave(it, language) } },
        enabled = url != null && !probe.testing,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .testTag("speech-funasr-save"),
    )
    // The probe error is shared with the cloud form and appears under whichever form is shown.
    probe.error?.let {
        FooterNote(
            it,
            modifier = Modifier.padding(top = 8.dp).testTag("speech-live-failed"),
            color = c.bad,
        )
    }
}

@Composable
private fun BailianFunAsr(
    region: BailianRegion,
    configured: Boolean,
    savedModel: String,
    savedWorkspace: String,
    savedLanguage: AsrLanguage,
    probe: LiveProbeUi,
    onSave: (BailianInput) -> Unit,
    onClear: (BailianRegion) -> Unit,
) {
    val c = MikaTheme.colors
    // The key field always starts empty, even for a configured region; no saved key is ever loaded
    // into it.
    var key by remember { mutableStateOf("") }
    var model by remember { mutableStateOf(savedModel) }
    var workspaceText by remember { mutableStateOf(savedWorkspace) }
    var language by remember { mutableStateOf(savedLanguage) }
    // null means the workspace text is invalid and blocks saving; an empty string means no
    // workspace was given.
    val workspace = BailianProtocol.workspace(workspaceText)
    val modelOk = BailianProtocol.validModel(model)
    Text(
        tr(R.string.speech_bailian_setup_hint),
        modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
        color = c.ink2,
        fontSize = 14.5.sp,
        lineHeight = 22.sp,
    )
    GroupLabel(tr(R.string.speech_doubao_credentials))
    GroupCard {
        InputRow(
            label = "API Key",
            value = key,
            onValue = { key = it },
            placeholder = tr(
                if (configured) R.string.speech_bailian_keep_key else R.string.speech_bailian_enter_key,
            ),
            first = true,
            secret = true,
            labelWidth = 116.dp,
            modifier = Modifier.testTag("speech-bailian-key"),
        )
        InputRow(
            label = tr(R.string.speech_bailian_workspace),
            value = workspaceText,
            onValue = { workspaceText = it },
            placeholder = tr(R.string.speech_bailian_workspace_hint),
            labelWidth = 116.dp,
            modifier = Modifier.testTag("speech-bailian-workspace"),
        )
    }
    if (workspace == null) {
        FooterNote(
            tr(R.string.speech_bailian_workspace_invalid),
            modifier = Modifier.padding(top = 8.dp),
            color = c.bad,
        )
    } else {
        FooterNote(
            if (workspace.isEmpty()) {
                tr(R.string.speech_bailian_workspace_note)
            } else {
                // The footer shows the region endpoint for this workspace with the
                // "/api-ws/v1/inference" suffix removed.
                region.endpoint(workspace).removeSuffix("/api-ws/v1/inference")
            },
            modifier = Modifier.padding(top = 8.dp),
        )
    }
    GroupLabel(tr(R.string.speech_bailian_model_label))
    GroupCard {
        // There is one radio row per known model id. The custom field below stays empty while a
        // known id is selected.
        BailianProtocol.MODELS.forEachIndexed { index, id ->
            RadioRow(
                label = id,
                selected = model == id,
                onClick = { model = id },
                first = index == 0,
                labelStyle = modelIdStyle,
            )
        }
        // Each keystroke is trimmed, and clearing the field falls back to fun-asr-realtime, so
        // this field can never set an empty model.
        InputRow(
            label = tr(R.string.speech_bailian_other_model),
            value = if (model in BailianProtocol.MODELS) "" else model,
            onValue = { model = it.trim().ifEmpty { "fun-asr-realtime" } },
            placeholder = "fun-asr-realtime",
            labelWidth = 116.dp,
        )
    }
    LanguagePicker(language) { language = it }
    FooterNote(tr(R.string.speech_bailian_privacy), modifier = Modifier.padding(top = 8.dp))
    // Saving needs a valid model and workspace, no test in progress, and either a typed key or an
    // existing configuration. When the region is configured and the field is blank, BailianInput
    // receives an empty key string. The key field is cleared after every press.
    MikaButton(
        text = tr(if (probe.testing) R.string.speech_live_testing else R.string.speech_live_save),
        onClick = {
            workspace?.let { onSave(BailianInput(key.trim(), model.trim(), region, it, language)) }
            key = ""
        },
        enabled = !probe.testing && modelOk && workspace != null && (key.isNotBlank() || configured),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .testTag("speech-bailian-save"),
    )
    probe.error?.let {
        FooterNote(
            it,
            modifier = Modifier.padding(top = 8.dp).testTag("speech-live-failed"),
            color = c.bad,
        )
    }
    // The remove link appears only for a configured region, and it passes that region to onClear.
    if (configured) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                tr(R.string.speech_bailian_remove),
                color = c.bad,
                style = MikaType.body,
                modifier = Modifier
                    .clip(MikaShapes.pill)
                    .clickable(onClick = { onClear(region) })
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .testTag("speech-bailian-remove"),
            )
        }
    }
}
