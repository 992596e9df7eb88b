/*
 * phone_back: presses the system back button on the agent's screen, to leave a page, close a
 * dialog or hide the keyboard.
 */
package com.pelberio.mika.core.uistate.tools

import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.uistate.ScreenFamily

class Back(f: ScreenFamily) : ScreenTool(f, "back") {
    override val verb = Verb.Back
    override val label = "返回"
    override val risk get() = Risk.Write
    override val logged = true
    override val showsScreenAfter = true
    override val reportsEffect = true

    override val def: ToolDef by lazy { ToolDef(name, describe()) }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution = act(ctx) { it.back() }
}
