/*
 * The developer page's grounding group text.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

object GroundingCopy {
    val GROUP: String get() = tr(R.string.dev_grounding_group)
    val TITLE: String get() = tr(R.string.dev_grounding_title)

    fun subtitle(model: String): String = tr(R.string.dev_grounding_subtitle, model)
}
