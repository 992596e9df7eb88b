/*
 * What was playing in the foreground when a screen was captured, so a later step can tell whether
 * its own action started or stopped playback.
 */
package com.pelberio.mika.core.record

import kotlinx.serialization.Serializable

/** 截屏时的前台播放状态。 */
@Serializable
data class PlaybackCapture(
    val packageName: String,
    val playing: Boolean,
    val title: String? = null,
)
