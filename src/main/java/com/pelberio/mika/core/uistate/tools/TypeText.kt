/*
 * phone_type_text: puts text into an input field, the one named by ref or else the field that has
 * the focus now. What the field held before is replaced. The text itself is never logged.
 */
package com.pelberio.mika.core.uistate.tools

import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.lastSnapshot
import kotlinx.serialization.json.JsonObject

/**
 * TypeText's risk is External, so its approval comes from the base AgentTool and not from
 * ScreenTool's Read-only override.
 */
class TypeText(f: ScreenFamily) : ScreenTool(f, "type_text") {
    override val verb = Verb.TypeText
    override val label = "输入文字"
    override val risk get() = Risk.External
    override val logged = true
    override val showsScreenAfter = true
    override val reportsEffect = true

    override val def: ToolDef by lazy {
        ToolDef(
            name, describe(),
            mapOf(
                "text" to str("The text to enter; it replaces what the field holds."),
                "ref" to str("Optional input field, such as @e4, from the latest ${family.prefix}_observe; default: the focused field."),
            ),
            listOf("text"),
        )
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // text is required in def, so it is asserted non-null. It is read with a 4000-character
        // limit, while ScreenWait's text uses 200.
        val text = a.str("text", max = 4000)!!
        val ref = a.ref()
        // A null field ref passed to typeText means the focused field. A given ref is first mapped
        // by actOn, so a stale one gives ref_expired.
        return if (ref != null) actOn(ctx, ref) { screen, r -> screen.typeText(r, text) } else act(ctx) { it.typeText(null, text) }
    }

    /**
     * Only the ref, or the element's name from the last snapshot, is logged. Unlike Tap there is
     * no fallback, so a call without ref logs no target and the typed text never reaches the log
     * line.
     */
    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? =
        argStr(o, "ref")?.let { ref ->
            ctx.lastSnapshot?.elements?.firstOrNull { it.ref == ref }?.name?.takeIf { it.isNotBlank() } ?: ref
        }
}
