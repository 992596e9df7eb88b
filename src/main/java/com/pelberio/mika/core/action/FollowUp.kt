/*
 * Which follow-up tools a result asks for (ToolExecution.followUpTools) the ActionExecutor runs
 * right after the call. NONE runs none, leaving them to the caller.
 */
package com.pelberio.mika.core.action

import com.pelberio.mika.core.tool.Verb

data class FollowUp(val verbs: Set<Verb>) {
    companion object {
        val NONE = FollowUp(emptySet())
    }
}
