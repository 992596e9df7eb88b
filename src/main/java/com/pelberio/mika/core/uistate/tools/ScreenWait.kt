/*
 * phone_wait: waits for the screen to catch up, for a number of seconds or, given a text, until an
 * element whose name contains it shows up (then it returns early). It reads the screen every half
 * second while it waits for a text and reports whether the text appeared.
 */
package com.pelberio.mika.core.uistate.tools

import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.int_
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.getScreen
import com.pelberio.mika.core.uistate.session
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.put

class ScreenWait(f: ScreenFamily) : ScreenTool(f, "wait") {
    override val verb = Verb.Wait
    override val label = "等待"
    override val risk get() = Risk.Read

    override val def: ToolDef by lazy {
        ToolDef(
            name, describe(),
            mapOf(
                "seconds" to int_("How long to wait at most, 1-30 (default 3).", 1, 30),
                "text" to str("Optional text: stop waiting as soon as an element whose name contains it is on screen."),
            ),
        )
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val ms = (a.int_("seconds", 1, 30) ?: 3) * 1000L
        val text = a.str("text", max = 200)
        val start = System.currentTimeMillis()
        if (text == null) {
            delay(ms)
            return ToolExecution(okObj { put("waitedMs", ms) }, waitMs = ms)
        }
        val screen = getScreen(ctx)
        val found = withTimeoutOrNull(ms) {
            while (ctx.session.snapshot(screen).elements.none { it.name.contains(text, ignoreCase = true) }) delay(POLL_MS)
            true
        } ?: false
        val waited = System.currentTimeMillis() - start
        return ToolExecution(okObj { put("appeared", found); put("waitedMs", waited) }, waitMs = waited)
    }

    private companion object {
        const val POLL_MS = 500L
    }
}
