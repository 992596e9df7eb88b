/*
 * Thrown by a dwell hook, the pause a tool takes before it acts, when the action must not happen
 * after all (for example because the user took over meanwhile). dwellStopped turns it into the
 * tool's failure reply.
 */
package com.pelberio.mika.core.uistate

import com.pelberio.mika.core.tool.ToolExecution

/** [reason] is the error code of the reply. */
class DwellStop(val reason: String) : Exception(reason)

fun DwellStop.dwellStopped(): ToolExecution = failure(reason)
