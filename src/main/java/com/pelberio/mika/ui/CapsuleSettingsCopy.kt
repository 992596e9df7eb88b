/*
 * The capsule settings page's text: the entry row's title and subtitle, each mode's label and
 * detail, the idle-opacity and card-size rows, and the label for each card size, read through tr.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.capsule.CapsuleCardScale
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.i18n.tr

internal object CapsuleSettingsCopy {
    val TITLE: String get() = tr(R.string.capsule_settings_title)
    val SUBTITLE: String get() = tr(R.string.capsule_settings_subtitle)
    val IDLE_OPACITY: String get() = tr(R.string.capsule_settings_idle_opacity)
    val IDLE_OPACITY_DETAIL: String get() = tr(R.string.capsule_settings_idle_opacity_detail)
    val CARD_SIZE: String get() = tr(R.string.capsule_settings_card_size)
    val CARD_SIZE_DETAIL: String get() = tr(R.string.capsule_settings_card_size_detail)

    fun label(mode: CapsuleMode): String = when (mode) {
        CapsuleMode.Off -> tr(R.string.state_off)
        CapsuleMode.Working -> tr(R.string.capsule_mode_working)
        CapsuleMode.Always -> tr(R.string.capsule_mode_always)
    }

    fun detail(mode: CapsuleMode): String = when (mode) {
        CapsuleMode.Off -> tr(R.string.capsule_mode_off_detail)
        CapsuleMode.Working -> tr(R.string.capsule_mode_working_detail)
        CapsuleMode.Always -> tr(R.string.capsule_mode_always_detail)
    }

    fun scaleLabel(scale: CapsuleCardScale): String = when (scale) {
        CapsuleCardScale.Small -> tr(R.string.capsule_scale_small)
        CapsuleCardScale.Normal -> tr(R.string.capsule_scale_standard)
        CapsuleCardScale.Large -> tr(R.string.capsule_scale_large)
        CapsuleCardScale.Larger -> tr(R.string.capsule_scale_larger)
    }
}
