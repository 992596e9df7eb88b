/*
 * phone_press_key: presses one keyboard key on the agent's screen (enter, search, delete, tab or
 * escape), for submitting a search box or a form field after typing.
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
import com.pelberio.mika.core.uistate.ScreenKey
import kotlinx.serialization.json.JsonObject

class PressKey(f: ScreenFamily) : ScreenTool(f, "press_key") {
    override val verb = Verb.PressKey
    override val label = "按键"
    override val risk get() = Risk.External
    override val logged = true
    override val showsScreenAfter = true
    override val reportsEffect = true

    override val def: ToolDef by lazy {
        ToolDef(
            name, describe(),
            mapOf("key" to str("The key to press.", ScreenKey.entries.map { it.name.lowercase() })),
            listOf("key"),
        )
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // The !! relies on "key" being listed as required in def.
        val raw = a.str("key")!!
        // Matching ignores case, so "ENTER" selects Enter; any other value raises ArgError listing
        // enter|search|delete|tab|escape.
        val key = ScreenKey.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) }
            ?: throw ArgError("key", "must be one of ${ScreenKey.entries.joinToString("|") { it.name.lowercase() }}")
        // A screen that does not override pressKey answers unsupported_action, which act hands
        // back as the reply.
        return act(ctx) { it.pressKey(key) }
    }

    /**
     * Logs the key argument exactly as the model sent it, before case matching.
     */
    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? = argStr(o, "key")
}
