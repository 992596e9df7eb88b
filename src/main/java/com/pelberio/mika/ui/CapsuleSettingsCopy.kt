/*
 * The capsule settings page's text: the entry row's title and subtitle, each mode's label and
 * detail, the idle-opacity and card-size rows, and the label for each card size. Plain text, not
 * resources, like the other capsule copy.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.capsule.CapsuleCardScale
import com.pelberio.mika.capsule.CapsuleMode

internal object CapsuleSettingsCopy {
    const val TITLE = "Floating capsule"
    const val SUBTITLE = "Follow and steer tasks over other apps"
    const val IDLE_OPACITY = "Idle opacity"
    const val IDLE_OPACITY_DETAIL = "How visible the capsule stays when you leave it alone"
    const val CARD_SIZE = "Card size"
    const val CARD_SIZE_DETAIL = "The size of the card that opens from the capsule"

    fun label(mode: CapsuleMode): String = when (mode) {
        CapsuleMode.Off -> "Off"
        CapsuleMode.Working -> "While working"
        CapsuleMode.Always -> "Always"
    }

    fun detail(mode: CapsuleMode): String = when (mode) {
        CapsuleMode.Off -> "Task progress shows in notifications only"
        CapsuleMode.Working -> "Shows while a task runs or needs you"
        CapsuleMode.Always -> "Stays on screen so you can start a task from any app"
    }

    fun scaleLabel(scale: CapsuleCardScale): String = when (scale) {
        CapsuleCardScale.Small -> "Small"
        CapsuleCardScale.Normal -> "Standard"
        CapsuleCardScale.Large -> "Large"
        CapsuleCardScale.Larger -> "Larger"
    }
}
