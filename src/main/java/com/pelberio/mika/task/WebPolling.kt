/*
 * Polls every 500 ms, until its coroutine is cancelled, to keep the task run's browser preview in
 * step with the dispatcher's current surface. Each pass clears stale frames and picks a WebPreview
 * case from the web stack's tab and hand-over state. It then captures, clears or keeps the frame
 * and publishes whether the preview is open.
 */
package com.pelberio.mika.task

import com.pelberio.mika.cap.web.WebStack
import com.pelberio.mika.core.tool.ToolDispatcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Browser-preview polling loop from [TaskRun] web runtime.
 */
private class WebPolling(private val taskRun: TaskRun, private val dispatcher: () -> ToolDispatcher?, private val stack: WebStack) {
    suspend fun run() {
        var last: String? = null
        delay(500L)
        while (true) {
            val surface = dispatcher()?.surface
            if (surface == "web") taskRun._phoneFrames.value = null
            // A surface switch drops the frame of the previous one.
            if (surface != last) {
                taskRun._frames.value = null
                last = surface
            }
            val preview = WebPreview.of(surface == "web", stack.hasVisibleTab, stack.handedOver || stack.onBorrowedTab)
            when (preview) {
                WebPreview.Frames -> {
                    // Capture runs on the IO dispatcher; a null result keeps the last frame
                    // instead of clearing it.
                    withContext(Dispatchers.IO) { captureFrame(stack) }?.let { taskRun._frames.value = it }
                }
                WebPreview.Hidden, WebPreview.NoPage -> taskRun._frames.value = null
                WebPreview.Off -> {}
            }
            taskRun._webOpen.value = preview.open
            delay(500L)
        }
    }
}
