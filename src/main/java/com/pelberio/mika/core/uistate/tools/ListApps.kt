/*
 * phone_list_apps: lists the apps the agent may open on the phone, by shown name and package,
 * optionally only those whose name or package contains a text. The package goes to
 * phone_launch_app.
 */
package com.pelberio.mika.core.uistate.tools

import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.getScreen
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Lists the apps on the tool family's screen, through that screen's listApps. A screen that does
 * not override listApps yields an empty list, so the reply is an empty apps array rather than a
 * failure.
 */
class ListApps(f: ScreenFamily) : ScreenTool(f, "list_apps") {
    override val verb = Verb.ListApps
    override val label = "列出应用"
    override val risk get() = Risk.Read

    override val def: ToolDef by lazy {
        ToolDef(name, describe(), mapOf("query" to str("Optional text: list only apps whose name or package contains it (any case).")))
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val query = a.str("query", max = 100)
        // getScreen also makes this family's screen the session's current one, which
        // lastOrSnapshot later reads from.
        val apps = getScreen(ctx).listApps().filter {
            // A null query keeps every app; otherwise the shown name or the package must contain
            // it, ignoring case, so "SET" keeps com.android.settings.
            query == null || it.label.contains(query, ignoreCase = true) || it.packageName.contains(query, ignoreCase = true)
        }
        return ToolExecution(
            okObj {
                putJsonArray("apps") {
                    // The package value is what phone_launch_app accepts as its package argument.
                    apps.forEach { app -> addJsonObject { put("name", app.label); put("package", app.packageName) } }
                }
            },
        )
    }
}
