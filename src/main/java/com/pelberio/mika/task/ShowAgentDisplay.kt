/*
 * Joins the display's frame flow with the run's app-shown flow and hands every combined pair to an
 * AgentFrameCollector, which decides what reaches the preview flows.
 */
package com.pelberio.mika.task

import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort

import kotlinx.coroutines.flow.combine

import kotlin.jvm.internal.Ref

/**
 * Mirror the agent [display]'s frames into the preview flows while the dispatcher is not on the
 * web surface and the access guard allows previews.
 */
internal suspend fun TaskRun.showAgentDisplay(
    display: AgentDisplay,
    dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    accessGuard: Ref.ObjectRef<AppAccessScreenPort?>,
) {
    // combine first emits once both flows have a value, then again on each change of either.
    // collect suspends until cancelled or both flows complete.
    combine(
        display.frames,
        _appShown.flow,
        ::combineFrameWithShown,
    ).collect(AgentFrameCollector(dispatcher, this, accessGuard))
}
