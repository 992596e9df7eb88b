/*
 * The published app access rules: whether the rules could be read at all, the apps Mika must not
 * operate, and the apps whose screen may be shared with the model.
 */
package com.pelberio.mika.core.access

data class AppAccessState(
    /** False when the rules file cannot be read; then nothing may be shared. */
    val available: Boolean,
    val blocked: Set<String>,
    val shareable: Set<String>,
) {
    /** Whether [pkg]'s screen may go to the model: rules readable, not blocked, marked shareable. */
    fun canShare(pkg: String): Boolean = available && pkg !in blocked && pkg in shareable
}
