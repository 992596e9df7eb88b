/*
 * The developer page's switches built from one SpeedFlags value. Each DevSwitch carries its text,
 * its current state and how to make the whole SpeedFlags with a new value, so the page can hand a
 * complete replacement back to the caller.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.SpeedFlags
import com.pelberio.mika.i18n.tr

class DevSwitch(
    val id: String,
    val title: String,
    val subtitle: String,
    val checked: Boolean,
    val change: (Boolean) -> SpeedFlags,
)

object DeveloperSwitches {
    fun speed(flags: SpeedFlags): List<DevSwitch> = listOf(
        DevSwitch(
            "parallel-tasks", tr(R.string.dev_switch_parallel_title), tr(R.string.dev_switch_parallel_subtitle),
            flags.parallelTasks,
        ) { flags.copy(parallelTasks = it) },
        DevSwitch(
            "inline-screen", tr(R.string.dev_switch_inline_screen_title), tr(R.string.dev_switch_inline_screen_subtitle),
            flags.inlineScreen,
        ) { flags.copy(inlineScreen = it) },
    )

    fun experimental(flags: SpeedFlags): List<DevSwitch> = listOf(
        DevSwitch(
            "adaptive-vision", tr(R.string.dev_switch_adaptive_vision_title), tr(R.string.dev_switch_adaptive_vision_subtitle),
            flags.adaptiveVision,
        ) { flags.copy(adaptiveVision = it) },
    )
}
