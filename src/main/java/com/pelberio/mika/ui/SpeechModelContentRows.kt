/*
 * Draws the system-recognizer and off rows of the speech model picker. Both rows route taps
 * through actions.pick with the matching choice.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.voice.SystemCapability

@Composable
internal fun SpeechModelContentRows(
    system: SystemCapability,
    systemSelected: Boolean,
    actions: SpeechPickActions,
    choice: SpeechChoice?,
) {
    // This row's selection comes from systemSelected rather than from comparing choice, unlike the
    // Off row below.
    RadioRow(
        title = tr(R.string.speech_system),
        selected = systemSelected,
        onClick = { actions.pick(SpeechChoice.System) },
        subtitle = tr(when {
            // The checks run in order: unavailable first, then unresponsive, then on-device versus
            // online. A missing recognizer therefore never gets an online note.
            !system.available -> R.string.speech_system_none_note
            !system.responsive -> R.string.speech_system_silent_note
            system.onDevice -> R.string.speech_system_note
            else -> R.string.speech_system_note_online
        }),
        isFirst = true,
        enabled = system.available,
        trailing = {
            when {
                // The pill keys on usable, while enabled tracks only available. So an available
                // but unusable recognizer shows the silent tag yet stays tappable.
                system.usable -> StatusPill(tr(R.string.speech_tag_ok), PillTone.Ok)
                system.available -> StatusPill(tr(R.string.speech_tag_silent), PillTone.Neutral)
                else -> StatusPill(tr(R.string.speech_tag_none), PillTone.Neutral)
            }
        },
    )

    RadioRow(
        title = tr(R.string.models_off),
        selected = choice == SpeechChoice.Off,
        onClick = { actions.pick(SpeechChoice.Off) },
        subtitle = tr(R.string.speech_off_note),
    )
}

/** A provider's speech models as radio rows; picking one tests it first, so rows wait meanwhile. */
@Composable
internal fun ProviderModelRows(
    models: List<String>,
    p: Provider,
    selected: String?,
    ui: ModelSetupUi,
    actions: SpeechPickActions,
    testing: Boolean,
) {
    models.forEachIndexed { i, model ->
        RadioRow(
            label = model,
            selected = model == selected,
            onClick = { actions.pickModel(p.id, model) },
            first = i == 0,
            enabled = !testing && ui.speechTesting == null,
            labelStyle = modelIdStyle,
            tag = "speech-model-$model",
        )
    }
}

/** A labelled text field of a speech setup form; [secret] hides what is typed. */
@Composable
internal fun SetupTextField(value: String, onChange: (String) -> Unit, label: String, tag: String, secret: Boolean = false) {
    InputRow(label, value, onChange, label, secret = secret, labelWidth = 110.dp, modifier = Modifier.testTag(tag))
}
