/*
 * The floating run window's state: shown or not, its mode, expanded, opened on screen, and the
 * closed pill shown after the user swiped it away.
 */
package com.pelberio.mika.ui

enum class PipMode { Running, NeedsYou, Done }

data class PipUi(
    val visible: Boolean = false,
    val mode: PipMode = PipMode.Running,
    val expanded: Boolean = false,
    val open: Boolean = false,
    /** Swiped away: shown as the closed pill. */
    val closed: Boolean = false,
)
