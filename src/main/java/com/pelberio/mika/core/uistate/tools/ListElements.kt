/*
 * phone_list_elements: reads the screen now and lists its elements as ref and name pairs,
 * optionally only those whose name contains a given text, so the model can find the ref of one
 * control without reading the whole screen. The names come from the screen and are untrusted.
 */
package com.pelberio.mika.core.uistate.tools

import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.CAPTURE_UNTRUSTED
import com.pelberio.mika.core.tool.HINT_PROTECTED
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.getScreen
import com.pelberio.mika.core.uistate.session
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject

class ListElements(f: ScreenFamily) : ScreenTool(f, "list_elements") {
    override val verb = Verb.ListElements
    override val label = "列出元素"
    override val risk get() = Risk.Read

    override val def: ToolDef by lazy {
        ToolDef(name, describe(), mapOf("contains" to str("Optional text: list only the elements whose name contains it (any case).")))
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val contains = a.str("contains", max = 200)
        val screen = getScreen(ctx)
        if (screen.isProtected()) return fail("protected_content", HINT_PROTECTED)
        val snap = ctx.session.snapshot(screen)
        val shown = snap.elements.filter { contains == null || it.name.contains(contains, ignoreCase = true) }
        return ToolExecution(
            okObj {
                snap.packageName?.let { put("app", it) }
                putJsonArray("elements") {
                    shown.forEach { e -> addJsonObject { put("ref", e.ref); put("name", e.name.trim()) } }
                }
                put("note", CAPTURE_UNTRUSTED)
            },
            observations = listOf(screenRead(snap)),
        )
    }
}
