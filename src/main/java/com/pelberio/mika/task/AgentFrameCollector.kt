/*
 * Receives each frame and app-shown pair from the combined display flow and publishes the frame to
 * the run's preview flows, unless the dispatcher is on the web surface.
 */
package com.pelberio.mika.task

import android.graphics.Bitmap

import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

internal class AgentFrameCollector(
    private val dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    private val taskRun: TaskRun,
    private val accessGuard: Ref.ObjectRef<AppAccessScreenPort?>,
) : FlowCollector<Pair<Bitmap?, Boolean>> {
    override suspend fun emit(value: Pair<Bitmap?, Boolean>) {
        val f = value.first
        val shown = value.second
        // While web is the surface, display frames are dropped and the previews keep their current
        // value.
        if (dispatcher.element?.surface == "web") return
        // When previews are not allowed, null is published, which clears any earlier frame.
        val fi = if (TaskRun.previewAllowed(accessGuard)) f else null
        // The surface may have switched to web while the access check was suspended.
        if (dispatcher.element?.surface != "web") {
            taskRun._frames.value = fi
            // The phone preview carries the frame only while the app is shown. For example,
            // (frame, false) sets _frames to the frame but _phoneFrames to null.
            taskRun._phoneFrames.value = if (shown) fi else null
        }
    }
}
