/*
 * What a capability may consult when it writes its prompt sections: the run being assembled and
 * the shared tool configuration of that run.
 */
package com.pelberio.mika.core.capability

import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.tool.ToolConfig

/** The run a capability's prompt sections are written for. */
class PromptEnv(
    val spec: RunSpec,
    val config: ToolConfig,
)
