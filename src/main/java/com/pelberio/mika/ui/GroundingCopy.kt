/*
 * The developer page's grounding group text.
 */
package com.pelberio.mika.ui

object GroundingCopy {
    const val GROUP = "Grounding"
    const val TITLE = "Coordinates verified"

    fun subtitle(model: String): String = "Trust $model to point at screen positions directly"
}
