/*
 * The web tool group: the web screen tools and the page interactions.
 */
package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.tools.ListElements
import com.pelberio.mika.core.uistate.tools.Observe
import com.pelberio.mika.core.uistate.tools.ScreenWait
import com.pelberio.mika.core.uistate.tools.Screenshot
import com.pelberio.mika.core.uistate.tools.Tap
import com.pelberio.mika.core.uistate.tools.TypeText

/** Every tool of the web capability: the screen verbs the web port carries out, and Interact. */
object WebGroup {
    val tools: List<AgentTool> = ScreenFamily.Web.let { f ->
        listOf(Observe(f), ListElements(f), Screenshot(f), ScreenWait(f), Tap(f), TypeText(f), Interact)
    }
}
