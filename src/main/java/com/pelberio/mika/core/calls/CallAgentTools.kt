/*
 * The agent's phone-call tools, one CallAgentTool per action, shared by every PhoneCallsCapability.
 */
package com.pelberio.mika.core.calls

import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Verb

/** 通话工具列表：状态、拨打、接听、挂断、人工接管。 */
val callAgentTools: List<AgentTool> = listOf(
    CallAgentTool("state", Verb.CallState),
    CallAgentTool("dial", Verb.CallDial),
    CallAgentTool("answer", Verb.CallAnswer),
    CallAgentTool("hangup", Verb.CallHangup),
    CallAgentTool("takeover", Verb.CallTakeover),
)
