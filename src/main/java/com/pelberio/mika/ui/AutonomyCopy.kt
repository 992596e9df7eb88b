/*
 * The during-work page's autonomous-mode row text.
 */
package com.pelberio.mika.ui

object AutonomyCopy {
    const val TITLE = "Work on its own"
    const val SUBTITLE = "Carry on without asking you to confirm each step"
}
