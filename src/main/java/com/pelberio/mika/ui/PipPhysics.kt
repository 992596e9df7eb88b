/*
 * Handles picture-in-picture motion with no UI types. On release, snapCorner extrapolates the
 * velocity into an offset and picks the nearest of the four corners from Bounds.position.
 * Spring.step then advances one axis per call toward a target, and settled says when to stop.
 * restingInsets derives interpolated top and bottom insets.
 */
package com.pelberio.mika.ui

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.ranges.coerceIn

/**
 * 画中画的**纯几何与纯物理**（无 UI 依赖）。
 *
 * 两部分：
 * - [Spring]：二阶弹簧半隐式欧拉积分（先更速度再更位置），初速度写入 [Motion.velocity]。
 * - [Bounds.position]/[snapCorner]：把离散的四角 [Corner] 映射到像素坐标，并做动量投射
 *   —— 把释手时的速度折算为位移后再就近吸附。
 */
object PipPhysics {

    /** 一个离散落点角。收起态只能在这四个角之间跳，靠吸附函数选最近的。 */
    enum class Corner { TopStart, TopEnd, BottomStart, BottomEnd }

    /**
     * 二阶弹簧：刚度由 [response]（自然周期，秒）经 `ω=2π/response` 导出（k=ω²），阻尼比 [dampingRatio]
     * 经临界阻尼 `c=2ω` 缩放。
     */
    class Spring(response: Float = 0.40f, dampingRatio: Float = 1.0f) {
        /**
         * With the default response of 0.40 s, ω = 2π/0.4 ≈ 15.71, so stiffness ≈ 246.7. At
         * dampingRatio 1, damping ≈ 31.4. A smaller response gives a stiffer, faster spring.
         */
        private val stiffness: Float =
            ((2.0 * PI / response) * (2.0 * PI / response)).toFloat()
        private val damping: Float =
            (dampingRatio * 4.0 * PI / response).toFloat() // c = 2·ζ·ω，ω = 2π/response

        /** 单步积分。[dt] 钳位，防止超大步长把系统踢飞。 */
        fun step(m: Motion, target: Float, dt: Float): Motion {
            // A negative dt becomes 0 and returns the same position and velocity. A long frame is
            // cut to 32 ms so one large step cannot overshoot and diverge.
            val t = dt.coerceIn(0f, 0.032f)
            // Velocity is updated first, and the new velocity moves the position. This is more
            // stable than moving the position with the old velocity.
            val v = m.velocity + (-stiffness * (m.position - target) - damping * m.velocity) * t
            return Motion(position = m.position + v * t, velocity = v)
        }

        /** 位置贴近目标且速度几近零 → 视为静止。 */
        fun settled(m: Motion, target: Float): Boolean =
            abs(m.position - target) < REST_DISTANCE && abs(m.velocity) < REST_VELOCITY
    }

    data class Motion(val position: Float, val velocity: Float)

    /**
     * 收起态的静止 inset：按 [collapsedShare] 在安全区 inset 与收起 inset 之间线性插值，
     * 返回（顶部, 底部）。
     *
     * @param collapsedShare 收起占比 ∈[0,1]（0=安全区 inset、1=收起 inset），越界时钳位
     */
    fun restingInsets(
        collapsedTop: Float,
        collapsedBottom: Float,
        safeTop: Float,
        safeBottom: Float,
        collapsedShare: Float,
    ): Pair<Float, Float> {
        /**
         * Example: a share of 0.5 with safeTop 20 and collapsedTop 60 gives a top of 40. A share
         * of 1.5 is clamped to 1 and gives 60.
         */
        val s = collapsedShare.coerceIn(0f, 1f)
        return lerpInset(s, safeTop, collapsedTop) to lerpInset(s, safeBottom, collapsedBottom)
    }

    private fun lerpInset(s: Float, safe: Float, collapsed: Float): Float =
        safe + s * (collapsed - safe)

    data class Bounds(
        val width: Float,
        val height: Float,
        val pipWidth: Float,
        val pipHeight: Float,
        val margin: Float,
        /** 顶部需避开的区域。 */
        val top: Float,
        /** 底部需避开的区域。 */
        val bottom: Float,
    ) {
        fun position(c: Corner): Pair<Float, Float> {
            val left = margin
            // If the window is wider than the space, right is clamped to left so both horizontal
            // corners coincide instead of swapping. maxY is clamped to minY the same way.
            val right = (width - pipWidth - margin).coerceAtLeast(left)
            val minY = top + margin
            val maxY = (height - pipHeight - bottom - margin).coerceAtLeast(minY)
            return when (c) {
                Corner.TopStart -> left to minY
                Corner.TopEnd -> right to minY
                Corner.BottomStart -> left to maxY
                Corner.BottomEnd -> right to maxY
            }
        }
    }

    /**
     * 指数拖尾减速系数：`投射位移 = v/1000·d/(1−d)`。调「甩得多远」只动这一个。
     */
    private const val DECELERATION = 0.998f
    private const val MAX_DT = 0.032f // 秒：步长上限
    private const val REST_DISTANCE = 0.5f // 像素阈：离目标多近算贴上
    private const val REST_VELOCITY = 5f // 速度阈：多慢算停稳

    /**
     * 释手瞬间的速度折算成位移：按指数拖尾减速到 ~0 的累计位移。速度越快飞得越远，
     * 轻放（速度≈0）不投射。
     */
    fun project(velocity: Float): Float =
        (velocity / 1000f) * DECELERATION / (1f - DECELERATION)

    /**
     * 动量投射吸附：把（当前位置 + 释手速度外推）就近交给四角。x/y 独立投射，所以斜向速度能落到对角。
     */
    fun snapCorner(x: Float, y: Float, vx: Float, vy: Float, bounds: Bounds): Corner {
        // The projection factor is 0.998/0.002 = 499, so a velocity of 1000 adds 499 to the
        // position, and a velocity of 0 adds nothing.
        val px = x + project(vx)
        val py = y + project(vy)
        // minBy keeps the first minimum, so on an exact tie the corner declared earlier in Corner
        // wins.
        return Corner.entries.minBy { c ->
            val (cx, cy) = bounds.position(c)
            hypot((cx - px).toDouble(), (cy - py).toDouble()).toFloat()
        }
    }
}
