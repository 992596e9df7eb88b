/*
 * Offers the web tools for one run. It is Available while a web port is wired. At task start it
 * puts the page where the web screen tools look for it (ScreenFamily.Web.key) and itself under KEY,
 * where the web tools find the port, the workspace path check for uploads and the dwell hook made
 * from the run's page pacing (none when pacing is off).
 */
package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.capability.CapabilityKey
import com.pelberio.mika.core.capability.CapabilityStatus
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.uistate.IdleScroll
import com.pelberio.mika.core.uistate.PlacePace
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.workspace.WorkspacePathCheck

class WebCapability(
    val port: WebPort?,
    /** Checks a workspace path before it is uploaded to the page; null when there is no workspace. */
    val workspacePath: ((String) -> WorkspacePathCheck)?,
    pacing: PagePacing,
    placePace: (String) -> PlacePace,
    idleScroll: IdleScroll,
) : Capability {
    override val id = KEY.name

    val dwell: PageDwell? =
        if (pacing == PagePacing.off) null else PageDwell(pacing, placePace, idleScroll)

    override fun status(): CapabilityStatus =
        if (port == null) CapabilityStatus.Unavailable("no browser") else CapabilityStatus.Available

    override fun tools(): List<AgentTool> = WebGroup.tools

    override fun onTaskStart(ctx: ToolContext) {
        val port = port ?: return
        ctx.set(ScreenFamily.Web.key, port)
        ctx.set(KEY, this)
    }

    companion object {
        val KEY = CapabilityKey<WebCapability>("web")
    }
}
