/*
 * Wraps nine captured plan-editor values as a Compose content function; each call replays them,
 * together with the composer and changed flags, into planEditorDialogContent.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composer

/** Forwards its captured arguments, the composer and the changed flags to the plan editor dialog content. */
class PlanEditorDialogLambda2(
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
