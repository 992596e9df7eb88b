/*
 * One accessibility event as teaching sees it, reduced to the fields a step can be built from.
 * Nothing here is kept for password fields.
 */
package com.pelberio.mika.core.teach

/** Event kinds map one to one onto step kinds. */
typealias TeachEventKind = TeachKind

/** A captured event; [activity] is set for window changes only. */
data class TeachObservation(
    val time: Long,
    val kind: TeachEventKind,
    val pkg: String?,
    val cls: String?,
    val activity: String?,
    val text: String?,
    val contentDesc: String?,
    val resId: String?,
    val isPassword: Boolean,
    val displayId: Int,
)
