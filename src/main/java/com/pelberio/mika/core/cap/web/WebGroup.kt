/*
 * The web tool group: the web screen tools and the page interactions.
 */
package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.tools.Screenshot

/** Every tool of the web capability. */
object WebGroup {
    val tools: List<AgentTool> = listOf(Screenshot(ScreenFamily.Web), Interact)
}
