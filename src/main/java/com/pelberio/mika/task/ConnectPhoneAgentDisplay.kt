/*
 * Obtains an agent display for the run through the resource scope on the IO dispatcher, then
 * publishes its id and a pip input built from the shell and display. It also starts the display
 * and app-access watchers in the side scope. For a parallel run, a failed creation while another
 * run holds a display counts as contention: the shared task state is marked, the run polls until
 * the display is free, then tries once more. Both watchers get the same dispatcher and
 * access-guard holders, so a value later stored in either holder is seen by both.
 */
package com.pelberio.mika.task

import android.os.RemoteException
import android.util.DisplayMetrics

import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.core.agent.GateReason
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.resource.ResourceScope
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort
import com.pelberio.mika.settings.AppAccessStore
import com.pelberio.mika.shell.IMikaShell

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Acquire this run's agent display and wire its consumers: the display id,
 * the pip input, and the display and app-access watchers.
 */
internal suspend fun TaskRun.connectPhoneAgentDisplay(
  resources: ResourceScope,
  shell: IMikaShell,
  metrics: DisplayMetrics,
  side: CoroutineScope,
  dispatcher: Ref.ObjectRef<ToolDispatcher?>,
  accessGuard: Ref.ObjectRef<AppAccessScreenPort?>,
  appAccess: AppAccessStore,
): AgentDisplay {
  // If a parallel run can't get a display while another run holds one, hold
  // this run as queued, wait until no other run holds a display, then retry.
  val d: AgentDisplay =
    try {
      createAgentDisplay(resources, shell, metrics, this)
    } catch (e: CancellationException) {
      // CancellationException is a subclass of IllegalStateException, so this catch must come
      // first or a cancelled run would be queued instead of cancelled.
      throw e
    } catch (e: IllegalStateException) {
      // A serial run, or one failing with no other display holder, rethrows unchanged.
      if (!parallel || !service.otherRunHasDisplay(this)) throw e
      service.taskState.markSecondDisplayFailed()
      publish(TaskState.Held(GateReason.queued(TaskRun.WAITING_DISPLAY)))
      // Polls once per second; a failure of the single retry propagates to the caller.
      while (service.otherRunHasDisplay(this)) delay(1_000)
      createAgentDisplay(resources, shell, metrics, this)
    } catch (e: RemoteException) {
      // Failures from the shell's remote calls get the same queue-and-retry handling.
      if (!parallel || !service.otherRunHasDisplay(this)) throw e
      service.taskState.markSecondDisplayFailed()
      publish(TaskState.Held(GateReason.queued(TaskRun.WAITING_DISPLAY)))
      while (service.otherRunHasDisplay(this)) delay(1_000)
      createAgentDisplay(resources, shell, metrics, this)
    }
  // These are set only once a display exists.
  _displayId.value = d.displayId
  _pipInput.value = TaskRun.PipInputImpl(shell, d)
  // Launching in side lets this function return without waiting for the watchers.
  side.launch { watchDisplay(d, dispatcher, accessGuard) }
  side.launch { watchAccess(appAccess, dispatcher, accessGuard) }
  return d
}

/**
 * Acquisition goes through the resource scope with this run's check and block.
 */
private suspend fun createAgentDisplay(
  resources: ResourceScope,
  shell: IMikaShell,
  metrics: DisplayMetrics,
  run: TaskRun,
): AgentDisplay =
  resources.acquire(Dispatchers.IO, acquireCheck(), acquireBlock(shell, metrics, run))
