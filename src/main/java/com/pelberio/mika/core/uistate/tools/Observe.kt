/*
 * phone_observe: reads the screen now and hands the model its text, one element per line with the
 * ref (such as @e3) the action tools take, plus the app on top and the screen size. The text is
 * marked untrusted and kept as a read observation of the app. A protected screen is not read.
 */
package com.pelberio.mika.core.uistate.tools

import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.observation.Place
import com.pelberio.mika.core.observation.Trust
import com.pelberio.mika.core.observation.Untrusted
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.HINT_PROTECTED
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.UiElement
import com.pelberio.mika.core.uistate.UiSnapshot
import com.pelberio.mika.core.uistate.getScreen
import com.pelberio.mika.core.uistate.screenText
import com.pelberio.mika.core.uistate.session
import kotlinx.serialization.json.put

class Observe(f: ScreenFamily) : ScreenTool(f, "observe") {
    override val verb = Verb.Observe
    override val label = "查看屏幕"
    override val risk get() = Risk.Read

    override val def: ToolDef by lazy { ToolDef(name, describe()) }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val screen = getScreen(ctx)
        if (screen.isProtected()) return fail("protected_content", HINT_PROTECTED)
        val snap = ctx.session.snapshot(screen)
        return ToolExecution(
            okObj {
                snap.packageName?.let { put("app", it) }
                put("width", snap.width)
                put("height", snap.height)
                put("screen", Untrusted.wrap(snap.elements.joinToString("\n", transform = ::elementLine)))
            },
            observations = listOf(screenRead(snap)),
        )
    }
}

/** One element as the model reads it: its ref, then its name when it has one. */
internal fun elementLine(e: UiElement): String = e.name.trim().let { if (it.isEmpty()) e.ref else "${e.ref} $it" }

/** The snapshot's text as an untrusted read of the app on top. */
internal fun screenRead(snap: UiSnapshot): Observation = Observation(
    kind = ObsKind.Read,
    text = screenText(snap),
    place = snap.packageName?.let { Place.app(it) },
    trust = Trust.Untrusted,
)
