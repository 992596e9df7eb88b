/*
 * Reacts to access-state changes by clearing both preview flows when the guard stops allowing
 * previews, so a stale frame does not stay visible.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.access.AppAccessState
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

internal class AccessStateCollector(
    private val dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    private val taskRun: TaskRun,
    private val accessGuard: Ref.ObjectRef<AppAccessScreenPort?>,
) : FlowCollector<AppAccessState> {
    /**
     * The state value is not read. Each emission only triggers a fresh previewAllowed check, and
     * new frames are left to AgentFrameCollector.
     */
    override suspend fun emit(state: AppAccessState) {
        // On the web surface the phone previews are left untouched.
        if (dispatcher.element?.surface == "web") return
        if (!TaskRun.previewAllowed(accessGuard)) {
            taskRun._frames.value = null
            taskRun._phoneFrames.value = null
        }
    }
}
