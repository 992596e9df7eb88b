/*
 * Validates and carries out one of five page interactions (hover, drag, select, key, dialog)
 * through the web port held by the tool context. execute first fixes the argument set for the
 * chosen action and rejects stray keys, then builds targets with point. Ref targets pass through
 * withPortPoint or withPortRef, which map them via the session stabilizer before the port call,
 * and each port result is wrapped by screenAction. Key presses pass a dwell check first. logTarget
 * separately turns the raw arguments into a short log line.
 */
package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.risk.GateTarget
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.uistate.CdpKeys
import com.pelberio.mika.core.uistate.DwellStop
import com.pelberio.mika.core.uistate.KeyModifier
import com.pelberio.mika.core.uistate.Resolved
import com.pelberio.mika.core.uistate.action as screenAction
import com.pelberio.mika.core.uistate.withPortRef
import com.pelberio.mika.core.uistate.session
import com.pelberio.mika.core.uistate.lastSnapshot
import com.pelberio.mika.core.uistate.lastOrSnapshot
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.tool.int_
import com.pelberio.mika.core.tool.refExpired
import com.pelberio.mika.core.tool.PAGE_REF_RE
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.uistate.toPx
import com.pelberio.mika.core.uistate.dwellStopped

import kotlinx.serialization.json.JsonObject

/**
 * Hovering, drag-and-drop, choosing a `<select>` option, answering the page's open dialog, and
 * pressing a key or combination. Targets are either a ref from web_observe/web_list_elements
 * passed **together** with that result's snapshotId, or a 0-999 screen point.
 *
 * **Only the keys the action needs are accepted.** Naming a field the action ignores is rejected
 * rather than dropped.
 */
object Interact: WebTool {
    override val verb = Verb.Interact
    override val risk = Risk.External
    override val gateTarget = GateTarget.Interact
    override val showsScreenAfter = true
    override val reportsEffect = true
    override val logged = true

    /**
     * Only action is required by the schema, so execute enforces each action's own required
     * fields; steps is range-checked again when read.
     */
    override val def = ToolDef(
        "web_interact",
        Prompts.tool("web_interact"),
        mapOf(
            "action" to str(
                "What to do.",
                listOf("hover", "drag", "select", "key", "dialog"),
            ),
            "ref" to str(
                "Element from the latest web_observe/web_list_elements: hover target, drag start, " +
                    "or the drop-down for select.",
            ),
            "snapshotId" to str("snapshotId of that web_observe/web_list_elements result (also used for toRef).",),
            "x" to int_("Instead of ref for hover/drag: point 0-999 across the screen.", 0, 999),
            "y" to int_("Instead of ref for hover/drag: point 0-999 down the screen.", 0, 999),
            "toRef" to str("drag: element to release over."),
            "toX" to int_("drag: release point 0-999 across, instead of toRef.", 0, 999),
            "toY" to int_("drag: release point 0-999 down, instead of toRef.", 0, 999),
            "steps" to int_("drag: mouse moves between press and release, 1-50 (default 10).", 1, 50),
            "option" to str("select: the option's shown text or its value."),
            "answer" to str(
                "dialog: accept (OK) or dismiss (Cancel) the page's open dialog.",
                listOf("accept", "dismiss"),
            ),
            "text" to str("dialog: text to enter into a prompt dialog before accepting (default: its prefilled text)."),
            "key" to str(
                "key: one key (Enter, Tab, Escape, Backspace, Delete, Space, ArrowUp/Down/Left/Right, " +
                    "Home, End, PageUp, PageDown, a letter or digit), optionally after Control+, Shift+, Alt+ or Meta+.",
            ),
        ),
        listOf("action"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // The non-null assertion relies on action being listed as required in def.
        val action = a.str("action")!!
        // Which inputs each action uses; any other key is rejected.
        val allowed = when (action) {
            "hover" -> setOf("ref", "snapshotId", "x", "y")
            "drag" -> setOf("ref", "snapshotId", "x", "y", "toRef", "toX", "toY", "steps")
            "select" -> setOf("ref", "snapshotId", "option")
            "key" -> setOf("key")
            "dialog" -> setOf("answer", "text")
            else -> throw ArgError("action", "must be hover, drag, select, key or dialog")
        }
        // action and reason are always accepted; any other key outside the action's set fails
        // before the port is touched. For example, action=key with x present throws ArgError on x.
        for (k in a.o.keys) if (k != "action" && k != "reason" && k !in allowed) {
            throw ArgError(k, "not used by action $action")
        }
        // Asserted only after all argument checks, so a bad call is reported as an argument error
        // whether or not a web port exists.
        val port = ctx.web!!
        return when (action) {
            "hover" -> {
                // point returns null only when neither a ref nor both coordinates are given; mixed
                // or half-given targets throw inside point.
                val p = point(a, ctx, "ref", "x", "y")
                    ?: throw ArgError("ref", "give ref+snapshotId or x+y")
                withPortPoint(p, ctx) { ctx.screenAction(port.hover(it)) }
            }

            "drag" -> {
                val p = point(a, ctx, "ref", "x", "y")
                    ?: throw ArgError("ref", "give ref+snapshotId or x+y for where the drag starts")
                // toRef has no snapshotId of its own and reuses the one given for ref.
                val to = point(a, ctx, "toRef", "toX", "toY")
                    ?: throw ArgError("toRef", "give toRef (with snapshotId) or toX+toY for where the drag ends")
                // steps defaults to 10. In the nested calls below, a stale start ref returns
                // ref_expired before the end point is resolved, so the drag never starts.
                val steps = a.int_("steps", 1, 50) ?: 10
                // Both ends are resolved through the stabilizer before the drag runs.
                withPortPoint(p, ctx) { pf ->
                    withPortPoint(to, ctx) { pt -> ctx.screenAction(port.drag(pf, pt, steps)) }
                }
            }

            "select" -> {
                // Unlike hover and drag, select takes no x/y; the ref goes to withPortRef.
                val ref = a.ref() ?: throw ArgError("ref", "required for action select")
                // The option text is capped at 200 characters by max.
                val opt = a.str("option", max = 200)
                    ?: throw ArgError("option", "required for action select")
                withPortRef(ctx, ref) { ctx.screenAction(port.choose(it, opt)) }
            }

            "key" -> {
                val spec = a.str("key", max = 60) ?: throw ArgError("key", "required for action key")
                // parseCombo returns null for anything it does not support, which becomes the
                // error below.
                val combo = CdpKeys.parseCombo(spec)
                    ?: throw ArgError(
                        "key",
                        "not a supported key or combination: '$spec'. Use names like Enter, Escape, Tab, " +
                            "ArrowDown, Control+A, Shift+Tab",
                    )
                // Control/Meta together with a clipboard key (copy, cut, paste) is refused.
                val combines = combo.modifiers.any { it == KeyModifier.Control || it == KeyModifier.Meta }
                // Only Control and Meta count here, so Shift+V passes while Control+V or Meta+C is
                // refused before any dwell or key press.
                if (combines && combo.key.code in CLIPBOARD_KEYS) {
                    throw ArgError("key", "clipboard shortcuts (copy, cut, paste) are not allowed; use web_type_text to enter text")
                }
                try {
                    // The dwell hook is optional; if it throws DwellStop, execute returns its
                    // stopped result and the combo is never pressed.
                    ctx.dwell?.before(port = port)
                } catch (e: DwellStop) {
                    return e.dwellStopped()
                }
                ctx.screenAction(port.pressCombo(combo))
            }

            "dialog" -> {
                val answer = a.str("answer")
                    ?: throw ArgError("answer", "required for action dialog: accept or dismiss")
                // The schema already lists these two values; the check is repeated here so any
                // other string still fails as an argument error.
                if (answer != "accept" && answer != "dismiss") {
                    throw ArgError("answer", "must be accept or dismiss")
                }
                val accept = answer == "accept"
                // Only used by a prompt() dialog.
                val text = a.str("text", max = 2000)
                // text may be null, capped at 2000 characters, and is passed along for accept and
                // dismiss alike.
                ctx.screenAction(port.answerDialog(accept, text))
            }

            else -> throw ArgError("action", "must be hover, drag, select, key or dialog")
        }
    }

    /** Reads a target as a ref with snapshotId or as an x/y pair scaled to the screen; null when neither is given. */
    private suspend fun point(a: Args, ctx: ToolContext, refKey: String, xKey: String, yKey: String): WebPoint? {
        val ref = a.str(refKey)
        val x = a.coord(xKey)
        val y = a.coord(yKey)
        if (ref != null) {
            // A ref together with even one coordinate is rejected, and the error is reported
            // against xKey.
            if (x != null || y != null) {
                throw ArgError(xKey, "give either $refKey or $xKey+$yKey, not both")
            }
            // The ref format is checked before snapshotId, so a malformed ref reports that error
            // even when snapshotId is also missing.
            if (!PAGE_REF_RE.matches(ref)) throw ArgError(refKey, "must look like @e3")
            val sid = a.str("snapshotId") ?: throw ArgError("snapshotId", "required when $refKey is given")
            return WebPoint.Ref(ref, sid)
        }
        // Exactly one coordinate is an error named after the missing one: x=500 with no y reports
        // yKey.
        if ((x == null) != (y == null)) {
            throw ArgError(if (x == null) xKey else yKey, "give both $xKey and $yKey")
        }
        return if (x != null) {
            // The 0-999 values are converted by toPx against the width and height of the last
            // snapshot, or a new one if lastOrSnapshot takes one, so the point follows the current
            // screen size.
            val shot = ctx.lastOrSnapshot()
            WebPoint.Xy(x.toPx(shot.width), y!!.toPx(shot.height))
        } else {
            null
        }
    }

    /** Maps a ref through the session's stabilizer before running [act]; a stale ref yields `ref_expired` instead. */
    internal suspend fun withPortPoint(
        p: WebPoint,
        ctx: ToolContext,
        act: suspend (WebPoint) -> ToolExecution,
    ): ToolExecution {
        val st = ctx.session.stabilizer
        // Coordinate points and sessions without a stabilizer reach act unchanged.
        if (p !is WebPoint.Ref || st == null) return act(p)
        // Current swaps in the port-side ref and snapshot id; Stale returns ref_expired with the
        // cause's wire value, and act never runs.
        return when (val r = st.resolve(p.ref, p.snapshotId)) {
            is Resolved.Current -> act(WebPoint.Ref(r.portRef, r.portSnapshotId))
            is Resolved.Stale -> Feedback["ref_expired"].refExpired(r.cause.wire)
        }
    }

    /**
     * Built only from the raw JSON arguments and the last snapshot, so it takes no new snapshot.
     */
    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String {
        val act = argStr(o, "action")
        val answer = argStr(o, "answer")
        // key wins over option; an option is cut to 40 characters and wrapped in corner brackets.
        val detail = argStr(o, "key")
            ?: argStr(o, "option")?.take(40)?.let { "「$it」" }
        // The element's shown name from the last snapshot, or the ref itself.
        val subj = argStr(o, "ref")?.let { ref ->
            ctx.lastSnapshot?.elements?.firstOrNull { it.ref == ref }?.name?.takeIf { it.isNotBlank() } ?: ref
        }
        // The arrow marks only ref-based drop targets; a drag to toX/toY adds nothing here.
        val dest = argStr(o, "toRef")?.let { "→ $it" }
        // Null parts are dropped. For example, a drag with ref @e3 named Save in the last snapshot
        // and toRef @e5 logs "drag Save → @e5".
        return listOfNotNull(act, answer, detail, subj, dest).joinToString(" ")
    }
}
