/*
 * Offers the phone tools for one run over the phone's ScreenPort. It is always Available; at task
 * start it puts the screen where the phone screen tools look for it (ScreenFamily.Phone.key) and
 * itself under KEY, so phone tools can read the deep-link switch and the pacing the run was built
 * with. tools() in the companion lists the phone tools without needing a run.
 */
package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.capability.CapabilityKey
import com.pelberio.mika.core.capability.CapabilityStatus
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.uistate.IdleScroll
import com.pelberio.mika.core.uistate.PlacePace
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.core.uistate.tools.Screenshot

class PhoneCapability(
    val screen: ScreenPort,
    /** Whether links may open straight into apps. */
    val deepLinks: Boolean,
    val pacing: AppPacing,
    /** The pace of one app, by package name. */
    val appPace: (String) -> PlacePace,
    val idleScroll: IdleScroll,
) : Capability {
    override val id = KEY.name

    override fun status(): CapabilityStatus = CapabilityStatus.Available

    override fun tools(): List<AgentTool> = Companion.tools()

    override fun onTaskStart(ctx: ToolContext) {
        ctx.set(ScreenFamily.Phone.key, screen)
        ctx.set(KEY, this)
    }

    companion object {
        val KEY = CapabilityKey<PhoneCapability>("phone")

        /** Every phone tool. */
        fun tools(): List<AgentTool> = listOf(Screenshot(ScreenFamily.Phone))
    }
}
