/*
 * Wraps a floating view added through WindowManager: setters edit the shared LayoutParams or the
 * OverlayFrame view, then push params with updateViewLayout. Every public call is ignored once
 * isOpen is false, and a failed layout update closes the window. Closing runs in a fixed order:
 * release the frame, unregister from the host, remove the view immediately, then destroy owners.
 * hiddenWhile hides the content, waits for a redraw and extra frames, runs a suspend block, then
 * shows the content again.
 */
package com.pelberio.mika.cap.phone.a11y

import android.graphics.Rect
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 浮窗句柄：控制位置、拖动、长按、尺寸、可见性与焦点，并负责关闭。
 */
class OverlayWindow internal constructor(
    private val host: OverlayHost,
    private val frame: OverlayFrame,
    private val params: WindowManager.LayoutParams,
    private val owners: OverlayOwners,
    private val touchable: Boolean,
) {
    private companion object {
        /** 隐藏自有窗口内容后的最长等待重画时长，超时即强制继续 */
        const val GONE_WAIT_MS = 300L

        /** 重画生效后再等待的帧数 */
        const val GONE_FRAMES = 2
    }

    val width: Int get() = frame.width
    val height: Int get() = frame.height

    /**
     * Starts true and becomes false only in close, so a closed handle turns every later call into
     * a no-op.
     */
    var isOpen = true
        private set

    fun place(placement: OverlayPlacement) {
        if (!isOpen) return
        // Skips the layout update when gravity and both offsets already match, avoiding a
        // redundant updateViewLayout.
        if (params.gravity == placement.gravity && params.x == placement.x && params.y == placement.y) return
        place(params, placement)
        update()
    }

    /**
     * 可拖动。[handle] 为拖动热区（浮窗局部坐标），复制一份后交给 [OverlayFrame]。
     */
    fun draggable(drag: OverlayDrag, handle: Rect? = null) {
        if (!isOpen) return
        frame.drag = drag
        frame.handle = handle?.let { Rect(it) } ?: null
    }

    /** 长按：按住 [holdMs] 后触发 [hold].*/
    fun holdable(hold: OverlayHold?, holdMs: Long = 400L) {
        if (!isOpen) return
        frame.setHold(hold, holdMs)
    }

    /** 在满屏铺开与按内容自适应尺寸之间切换. */
    fun setFullScreen(full: Boolean) {
        if (!isOpen) return
        val size =
            if (full) WindowManager.LayoutParams.MATCH_PARENT else WindowManager.LayoutParams.WRAP_CONTENT
        // Width and height always change together, so the early return fires only when both
        // already hold the target size; e.g. full=true after WRAP_CONTENT sets both to
        // MATCH_PARENT.
        if (params.width == size && params.height == size) return
        params.width = size
        params.height = size
        update()
    }

    fun onBack(onBack: (() -> Unit)) {
        if (!isOpen) return
        frame.onBack = onBack
    }

    /** 设置触摸事件回调 */
    fun onTouch(onTouch: ((MotionEvent) -> Unit)) {
        if (!isOpen) return
        frame.onTouch = onTouch
    }

    /**
     * 注入手势期间是否让浮窗不接收触点；不可触摸的浮窗始终不接收触点。
     */
    internal fun isolateInjectedGestures(isolate: Boolean) {
        if (!isOpen) return
        val flags = when {
            // FLAG_NOT_TOUCHABLE is cleared only for a touchable window that is not isolating; any
            // other combination, such as touchable=false with isolate=false, sets it.
            touchable && !isolate -> params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
            else -> params.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        }
        if (flags == params.flags) return
        params.flags = flags
        update()
    }

    /** 设置尺寸变化回调. */
    fun onResize(onResize: (() -> Unit)) {
        if (!isOpen) return
        frame.onResize = onResize
    }

    fun setVisible(visible: Boolean) {
        if (!isOpen) return
        // INVISIBLE rather than GONE keeps the frame's laid-out size, so width and height stay
        // meaningful while hidden.
        frame.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /** 切换浮窗是否可聚焦：可聚焦时才能在浮窗内输入文本 */
    fun setFocusable(focusable: Boolean) {
        if (!isOpen) return
        val flags = when {
            focusable -> params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
            else -> params.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        }
        if (flags == params.flags) return
        params.flags = flags
        if (focusable) {
            // 进入编辑态：显示输入法，窗口布局不做调整
            params.softInputMode =
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        } else {
            // 退出编辑态：恢复默认输入法模式
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
        }
        update()
    }

    /**
     * 隐藏自有窗口内容后执行 [block]：先等待重画提交（最多 [GONE_WAIT_MS] 毫秒），
     * 再等待 [GONE_FRAMES] 帧；结束后若浮窗仍打开则恢复内容可见。
     * 浮窗已关闭或没有内容时直接执行 [block]。
     */
    suspend fun <T> hiddenWhile(block: suspend () -> T): T {
        // Only the first child is hidden, so the frame itself stays attached and measured.
        val content = frame.getChildAt(0)
        if (!isOpen || content == null) return block()
        content.visibility = View.INVISIBLE
        try {
            // A null result on timeout is ignored; the code goes on to the frame waits whether or
            // not the commit arrived.
            withTimeoutOrNull(GONE_WAIT_MS) {
                suspendCancellableCoroutine<Unit> { cont ->
                    frame.viewTreeObserver.registerFrameCommitCallback {
                        // The isActive check keeps a late callback from resuming a continuation
                        // that the timeout has already cancelled.
                        if (cont.isActive) cont.resume(Unit)
                    }
                    // Invalidating requests a redraw, so a frame commit happens even if nothing
                    // else has scheduled one.
                    frame.invalidate()
                }
            }
            repeat(GONE_FRAMES) {
                suspendCancellableCoroutine<Unit> { cont ->
                    Choreographer.getInstance().postFrameCallback {
                        if (cont.isActive) cont.resume(Unit)
                    }
                }
            }
            return block()
        } finally {
            // Visibility is restored only while open; if block closed the window, the content is
            // left hidden.
            if (isOpen) content.visibility = View.VISIBLE
        }
    }

    fun close() {
        if (!isOpen) return
        // The flag is cleared first, so a nested close, for example from a failing update, returns
        // at once.
        isOpen = false
        frame.release()
        host.forget(this)
        // runCatching lets owners.destroy still run when removing the view throws.
        runCatching { host.wm().removeViewImmediate(frame) }
        owners.destroy()
    }

    private fun update() {
        // Any failure from updateViewLayout closes the window instead of leaving params and the
        // shown layout out of step.
        runCatching { host.wm().updateViewLayout(frame, params) }
            .onFailure { close() }
    }
}
