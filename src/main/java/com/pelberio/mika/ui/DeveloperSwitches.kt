/*
 * The developer page's switches built from one SpeedFlags value. Each DevSwitch carries its text,
 * its current state and how to make the whole SpeedFlags with a new value, so the page can hand a
 * complete replacement back to the caller.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.agent.SpeedFlags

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
            "parallel-tasks", "Parallel tasks", "Run more than one task at a time",
            flags.parallelTasks,
        ) { flags.copy(parallelTasks = it) },
        DevSwitch(
            "inline-screen", "Screen in the request", "Send the screen with the request instead of a separate step",
            flags.inlineScreen,
        ) { flags.copy(inlineScreen = it) },
    )

    fun experimental(flags: SpeedFlags): List<DevSwitch> = listOf(
        DevSwitch(
            "adaptive-vision", "Adaptive vision", "Ask the vision model only when the screen is unclear",
            flags.adaptiveVision,
        ) { flags.copy(adaptiveVision = it) },
    )
}
