/*
 * Offers two mutually exclusive Doubao resource options. A row is selected when the shared string
 * state equals its identifier, and a click stores that identifier.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.RadioRow

@Composable
internal fun DoubaoSetupRadios(resourceState: MutableState<String>) {
    // Any other stored value, including an empty one, leaves both rows unselected, and nothing
    // here resets it.
    RadioRow(
        title = tr(R.string.speech_doubao_duration),
        selected = resourceState.value == "volc.seedasr.sauc.duration",
        onClick = { resourceState.value = "volc.seedasr.sauc.duration" },
        subtitle = tr(R.string.speech_doubao_duration_note),
        isFirst = true,
    )
    RadioRow(
        title = tr(R.string.speech_doubao_concurrent),
        selected = resourceState.value == "volc.seedasr.sauc.concurrent",
        onClick = { resourceState.value = "volc.seedasr.sauc.concurrent" },
        subtitle = tr(R.string.speech_doubao_concurrent_note),
    )
}
