/*
 * What happened to one call given to the ActionExecutor: it Executed with a tool result (and any
 * guard verdict raised after it), or it was Refused before running, with the refusal code and the
 * JSON reply. execution gives either as a ToolExecution.
 */
package com.pelberio.mika.core.action

import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.tool.ToolExecution
import kotlinx.serialization.json.JsonObject

sealed interface ActionOutcome {
    data class Executed(val exec: ToolExecution, val guard: GuardVerdict? = null) : ActionOutcome

    data class Refused(val code: String, val content: JsonObject) : ActionOutcome
}

/** The call's result as a tool execution; a refusal becomes its JSON reply. */
fun ActionOutcome.execution(): ToolExecution = when (this) {
    is ActionOutcome.Executed -> exec
    is ActionOutcome.Refused -> ToolExecution(content)
}
