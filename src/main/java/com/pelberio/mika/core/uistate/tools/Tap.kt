/*
 * phone_tap: taps one element by the ref of the latest phone_observe/phone_list_elements, or a
 * point given on the 0-999 scale across and down the screen. Exactly one of the two targets must
 * be given. The log line names the element tapped when the last snapshot knows it.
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
import com.pelberio.mika.core.tool.int_
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.getScreen
import com.pelberio.mika.core.uistate.lastOrSnapshot
import com.pelberio.mika.core.uistate.lastSnapshot
import com.pelberio.mika.core.uistate.toPx
import kotlinx.serialization.json.JsonObject

/**
 * Tap's risk is External, so its approval comes from the base AgentTool and not from ScreenTool's
 * Read-only override.
 */
class Tap(f: ScreenFamily) : ScreenTool(f, "tap") {
    override val verb = Verb.Tap
    override val label = "点击"
    override val risk get() = Risk.External
    override val logged = true
    override val showsScreenAfter = true
    override val reportsEffect = true

    override val def: ToolDef by lazy {
        ToolDef(
            name, describe(),
            mapOf(
                "ref" to str("Element to tap, such as @e3, from the latest ${family.prefix}_observe or ${family.prefix}_list_elements."),
                "x" to int_("Instead of ref: point 0-999 across the screen.", 0, 999),
                "y" to int_("Instead of ref: point 0-999 down the screen.", 0, 999),
            ),
        )
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // All three targets are read before any check, so a call that mixes ref with a coordinate
        // can be rejected.
        val ref = a.ref()
        val x = a.coord("x")
        val y = a.coord("y")
        if (ref != null) {
            // The error always names "x", even when only y was given alongside ref.
            if (x != null || y != null) throw ArgError("x", "give either ref or x+y, not both")
            // A ref tap goes through actOn, so a ref from an older snapshot gives ref_expired
            // instead of a tap.
            return actOn(ctx, ref) { screen, r -> screen.tap(r) }
        }
        // With no ref, both coordinates are needed. For example, x=10 without y blames "y", and
        // neither given blames "x".
        if (x == null || y == null) throw ArgError(if (x == null) "x" else "y", "give ref, or both x and y")
        getScreen(ctx)
        // The point is scaled by this snapshot's size, so the 0-999 scale always spans the screen
        // as last seen.
        val shot = ctx.lastOrSnapshot()
        return act(ctx) { it.tapAt(x.toPx(shot.width), y.toPx(shot.height)) }
    }

    /**
     * With a ref, the log shows the element's non-blank name from the last snapshot, else the ref
     * itself. Without a ref, it prints the raw JSON values, so {"x":120,"y":800} gives "(120,
     * 800)" and a missing y shows as null.
     */
    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? =
        argStr(o, "ref")?.let { ref ->
            ctx.lastSnapshot?.elements?.firstOrNull { it.ref == ref }?.name?.takeIf { it.isNotBlank() } ?: ref
        } ?: "(${o["x"]}, ${o["y"]})"
}
