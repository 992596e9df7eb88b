/*
 * phone_scroll: scrolls a list or page to bring more of it into view in one direction, inside the
 * element named by ref or else in the screen's main scrolling area.
 */
package com.pelberio.mika.core.uistate.tools

import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.ScrollDirection
import kotlinx.serialization.json.JsonObject

/**
 * Scroll's risk is Write, so ScreenTool.approvalRisk leaves it to the base AgentTool. The write
 * approval that ScreenTool adds for non-read-only calls applies only to Read tools.
 */
class Scroll(f: ScreenFamily) : ScreenTool(f, "scroll") {
    override val verb = Verb.Scroll
    override val label = "滚动"
    override val risk get() = Risk.Write
    override val logged = true
    override val showsScreenAfter = true
    override val reportsEffect = true

    override val def: ToolDef by lazy {
        ToolDef(
            name, describe(),
            mapOf(
                "direction" to str("Where to bring more content from.", listOf("up", "down", "left", "right")),
                "ref" to str("Optional element to scroll inside, such as @e7; default: the main scrolling area."),
            ),
            listOf("direction"),
        )
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // direction is listed as required in def, so the value is asserted non-null here.
        val raw = a.str("direction")!!
        // The name match ignores case, so "UP" and "up" pick the same entry. A word that matches
        // no ScrollDirection name, such as "forward", throws ArgError on the direction argument.
        val direction = ScrollDirection.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
            ?: throw ArgError("direction", "must be up, down, left or right")
        val ref = a.ref()
        // Both branches go through act, so a phone-family call waits out the phone's pacing first.
        // A null ref tells the port to use the screen's main scrolling area, and a ref passes
        // through actOn's mapping first.
        return if (ref != null) actOn(ctx, ref) { screen, r -> screen.scroll(direction, r) } else act(ctx) { it.scroll(direction, null) }
    }

    /**
     * The log names only the direction as the model gave it, never the element scrolled inside.
     */
    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? = argStr(o, "direction")
}
