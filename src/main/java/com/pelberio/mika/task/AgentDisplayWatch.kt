/*
 * The agent display's life in a run: how it is made (sized like the main screen, through the
 * helper shell) and given back through the resource scope, and the watchers that keep the preview
 * in step with its frames and with the app access rules.
 */
package com.pelberio.mika.task

import android.util.DisplayMetrics
import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort
import com.pelberio.mika.settings.AppAccessStore
import com.pelberio.mika.shell.IMikaShell
import kotlin.jvm.internal.Ref

/** How a display made for the run is given back: closed. */
internal fun acquireCheck(): (AgentDisplay) -> Unit = { it.close() }

/** Makes the run's agent display at the size and density of the main screen. */
internal fun acquireBlock(shell: IMikaShell, metrics: DisplayMetrics, run: TaskRun): suspend () -> AgentDisplay = {
    AgentDisplay(run.service, shell, metrics.widthPixels, metrics.heightPixels, metrics.densityDpi)
}

/** Mirrors the display's frames into the previews for as long as the caller's scope lives. */
internal suspend fun TaskRun.watchDisplay(
    display: AgentDisplay,
    dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    accessGuard: Ref.ObjectRef<AppAccessScreenPort?>,
) = showAgentDisplay(display, dispatcher, accessGuard)

/** Clears the previews whenever the access rules change so they no longer allow them. */
internal suspend fun TaskRun.watchAccess(
    appAccess: AppAccessStore,
    dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    accessGuard: Ref.ObjectRef<AppAccessScreenPort?>,
) {
    appAccess.state.collect(AccessStateCollector(dispatcher, this, accessGuard))
}
