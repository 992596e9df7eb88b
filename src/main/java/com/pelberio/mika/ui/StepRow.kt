/*
 * The timeline pieces of an exchange: one row per shown step with its state, and the actions
 * recorded on a step (tool label, target, measured effect).
 */
package com.pelberio.mika.ui

/** One shown step: its number, title, a short text (e.g. failed), state and the model's note. */
data class StepRow(
    val step: Int,
    val title: String,
    val text: String,
    val state: StepState,
    val note: String = "",
)

enum class StepState { Ok, Run, Wait, Dim }

/** One action recorded on a step. */
data class StepAction(
    val label: String,
    val target: String?,
    val effect: String?,
    val failed: Boolean,
)
