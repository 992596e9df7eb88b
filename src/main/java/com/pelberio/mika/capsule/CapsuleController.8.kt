/*
 * Declares a controller whose two private immutable data classes hold one capsule state snapshot
 * and one touch record, so changing state means building a new instance, for example with copy.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.web.KeptPage

/**
 * A Snapshot needs only runs, mode, foreground, lock and service; kept starts as null, and opacity
 * and card scale fall back to their DEFAULT values.
 */
class CapsuleController {

    /**
     * 胶囊的状态快照：运行列表、模式、前台与锁屏状态、无障碍服务、保留页面及外观设置。
     */
    private data class Snapshot(
        val runs: List<CapsuleRun>,
        val mode: CapsuleMode,
        val mikaInForeground: Boolean,
        val locked: Boolean,
        val service: ScreenAccessibility?,
        val kept: KeptPage? = null,
        val opacity: CapsuleIdleOpacity = CapsuleIdleOpacity.DEFAULT,
        val cardScale: CapsuleCardScale = CapsuleCardScale.DEFAULT,
    )

    /** 一次触摸记录：时间戳、坐标与来源。 */
    private data class Touch(
        val at: Long,
        val x: Float,
        val y: Float,
        val source: Int,
    )
}
