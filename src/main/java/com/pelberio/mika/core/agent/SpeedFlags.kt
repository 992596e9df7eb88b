/*
 * The developer speed switches: running tasks in parallel, sending screenshots inline with tool
 * results, and letting the media tools pick the vision resolution.
 */
package com.pelberio.mika.core.agent

/** 速度开关；默认全关。 */
data class SpeedFlags(
    val parallelTasks: Boolean = false,
    val inlineScreen: Boolean = false,
    val adaptiveVision: Boolean = false,
)
