/*
 * phone_swipe: drags a finger across the screen from one point to another, both on the 0-999
 * scale, over a given time; for sliders, carousels and gestures that phone_scroll cannot make.
 */
package com.pelberio.mika.core.uistate.tools

import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.int_
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.getScreen
import com.pelberio.mika.core.uistate.lastOrSnapshot
import com.pelberio.mika.core.uistate.toPx

/**
 * Swipe takes raw points, not refs, so only act is used and a stale element ref cannot make it
 * fail.
 */
class Swipe(f: ScreenFamily) : ScreenTool(f, "swipe") {
    override val verb = Verb.Swipe
    override val label = "滑动"
    override val risk get() = Risk.Write
    override val logged = true
    override val showsScreenAfter = true
    override val reportsEffect = true

    override val def: ToolDef by lazy {
        ToolDef(
            name, describe(),
            mapOf(
                "fromX" to int_("Start point 0-999 across the screen.", 0, 999),
                "fromY" to int_("Start point 0-999 down the screen.", 0, 999),
                "toX" to int_("End point 0-999 across.", 0, 999),
                "toY" to int_("End point 0-999 down.", 0, 999),
                "durationMs" to int_("How long the swipe takes, 100-3000 ms (default 300).", 100, 3000),
            ),
            listOf("fromX", "fromY", "toX", "toY"),
        )
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // All four points are required in def, so each is asserted non-null.
        val fromX = a.coord("fromX")!!
        val fromY = a.coord("fromY")!!
        val toX = a.coord("toX")!!
        val toY = a.coord("toY")!!
        // The duration defaults to 300 ms when absent and is read with the same 100-3000 bounds
        // that def advertises.
        val ms = (a.int_("durationMs", 100, 3000) ?: 300).toLong()
        // getScreen is called before the snapshot is read, and its result is not used.
        getScreen(ctx)
        // The snapshot's width and height are the pixel sizes that toPx scales the 0-999 values
        // against, horizontal values by width and vertical ones by height.
        val shot = ctx.lastOrSnapshot()
        // The pixel conversion runs inside the block, after act's phone pause, but it uses the
        // shot taken before that pause.
        return act(ctx) {
            it.swipe(fromX.toPx(shot.width), fromY.toPx(shot.height), toX.toPx(shot.width), toY.toPx(shot.height), ms)
        }
    }
}
