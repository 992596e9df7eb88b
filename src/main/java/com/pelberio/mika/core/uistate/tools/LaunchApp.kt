/*
 * phone_launch_app: opens an installed app by package name at its start screen on the agent's
 * screen and waits until it shows. Apps the user keeps from the agent, and apps in use on the
 * user's own screen or by another task, are refused by the screen.
 */
package com.pelberio.mika.core.uistate.tools

import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.PACKAGE_NAME_RE
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ScreenFamily
import kotlinx.serialization.json.JsonObject

class LaunchApp(f: ScreenFamily) : ScreenTool(f, "launch_app") {
    override val verb = Verb.LaunchApp
    override val label = "打开应用"
    override val risk get() = Risk.Write
    override val logged = true
    override val showsScreenAfter = true

    override val def: ToolDef by lazy {
        ToolDef(
            name, describe(),
            mapOf("package" to str("Package name of the app, such as com.android.settings, from ${family.prefix}_list_apps.")),
            listOf("package"),
        )
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val pkg = a.str("package", max = 255)!!.trim()
        if (!PACKAGE_NAME_RE.matches(pkg)) throw ArgError("package", "must be a package name such as com.example.app")
        return act(ctx) { it.launchApp(pkg) }
    }

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? = argStr(o, "package")
}
