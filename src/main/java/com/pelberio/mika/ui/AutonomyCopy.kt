/*
 * The during-work page's autonomous-mode row text.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

object AutonomyCopy {
    val TITLE: String get() = tr(R.string.settings_autonomy_title)
    val SUBTITLE: String get() = tr(R.string.settings_autonomy_subtitle)
}
