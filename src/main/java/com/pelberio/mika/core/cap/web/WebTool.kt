/*
 * The common base of the web tools: each belongs to the web capability, and is offered only while
 * that capability has put its page in the ToolContext. The ToolContext.web accessor gives the
 * tools that port.
 */
package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ToolContext

/** A tool that acts on the web page. */
interface WebTool : AgentTool {
    override val capability: String? get() = WebCapability.KEY.name

    override fun available(ctx: ToolContext): Boolean = ctx.web != null
}

/** The run's web page, or null when the web capability was not started. */
val ToolContext.web: WebPort? get() = get(WebCapability.KEY)?.port
