/*
 * Wraps nine captured plan-editor values as a Compose content function; each call replays them,
 * together with the composer and changed flags, into planEditorDialogContent.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composer

/** Forwards its captured arguments, the composer and the changed flags to the plan editor dialog content. */
class PlanNumberFieldContent(
    val name: String,
    val onChange: (String) -> Unit,
    val hint: String,
    val summary: String,
    val count: Int,
    val enabled: Boolean,
    val label: String,
    val min: Int,
    val max: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The fields never change, so every call forwards the same captured values and only the
     * composer and changed flags vary.
     */
    override fun invoke(composer: Composer, changed: Int) {
        planEditorDialogContent(name, onChange, hint, summary, count, enabled, label, min,
            max, composer, changed)
    }
}

/**
 * Replays [PlanNumberField] with the given composer: a composable lambda is, once compiled, a
 * function of the composer and the changed flags.
 */
@Suppress("UNCHECKED_CAST")
internal fun planEditorDialogContent(
    name: String, onChange: (String) -> Unit, hint: String, summary: String, count: Int,
    enabled: Boolean, label: String, min: Int, max: Int, composer: Composer, changed: Int,
) {
    val content: @androidx.compose.runtime.Composable () -> Unit = {
        PlanNumberField(name, onChange, hint, summary, count, enabled, label, min, max)
    }
    (content as Function2<Composer, Int, Unit>).invoke(composer, changed)
}

/**
 * A number field of the plan editor: [name] is the text, [hint] its placeholder, [summary] the
 * line below it, [count] the most digits accepted, and a value outside [min]..[max] is marked.
 */
@androidx.compose.runtime.Composable
internal fun PlanNumberField(
    name: String, onChange: (String) -> Unit, hint: String, summary: String, count: Int,
    enabled: Boolean, label: String, min: Int, max: Int,
) {
    androidx.compose.material3.OutlinedTextField(
        value = name,
        onValueChange = { text -> if (text.length <= count && text.all(Char::isDigit)) onChange(text) },
        enabled = enabled,
        label = { androidx.compose.material3.Text(label) },
        placeholder = { androidx.compose.material3.Text(hint) },
        supportingText = { androidx.compose.material3.Text(summary) },
        isError = name.toIntOrNull()?.let { it !in min..max } ?: name.isNotEmpty(),
        singleLine = true,
        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
            keyboardType = androidx.compose.ui.text.input.KeyboardType.Number,
        ),
    )
}
