/*
 * Offers the phone tools for one run over the phone's ScreenPort. It is always Available; at task
 * start it puts the screen where the phone screen tools look for it (ScreenFamily.Phone.key) and
 * itself under KEY, so phone tools can read the deep-link switch and the pacing the run was built
 * with. pause waits before a phone action as the pacing asks. tools() in the companion lists the
 * phone tools without needing a run.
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
import com.pelberio.mika.core.uistate.tools.Back
import com.pelberio.mika.core.uistate.tools.LaunchApp
import com.pelberio.mika.core.uistate.tools.ListApps
import com.pelberio.mika.core.uistate.tools.ListElements
import com.pelberio.mika.core.uistate.tools.Observe
import com.pelberio.mika.core.uistate.tools.PressKey
import com.pelberio.mika.core.uistate.tools.Screenshot
import com.pelberio.mika.core.uistate.tools.Scroll
import com.pelberio.mika.core.uistate.tools.ScreenWait
import com.pelberio.mika.core.uistate.tools.Swipe
import com.pelberio.mika.core.uistate.tools.Tap
import com.pelberio.mika.core.uistate.tools.TypeText
import kotlinx.coroutines.delay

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

    /** Waits a pause drawn from the pacing, doubled in an app [packageName] whose pace is Slow; off never waits. */
    suspend fun pause(packageName: String?) {
        val range = pacing.pauseMs
        if (range.last <= 0L) return
        val pause = if (range.last > range.first) idleScroll.random.nextLong(range.first, range.last + 1) else range.first
        delay(if (packageName != null && appPace(packageName) == PlacePace.Slow) pause * 2 else pause)
    }

    companion object {
        val KEY = CapabilityKey<PhoneCapability>("phone")

        /** Every phone tool. */
        fun tools(): List<AgentTool> = ScreenFamily.Phone.let { f ->
            listOf(
                Observe(f), ListElements(f), Screenshot(f), Tap(f), TypeText(f), Scroll(f), Swipe(f),
                Back(f), PressKey(f), ScreenWait(f), ListApps(f), LaunchApp(f),
            )
        }
    }
}
