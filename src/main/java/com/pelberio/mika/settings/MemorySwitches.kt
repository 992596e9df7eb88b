/*
 * The memory switches the user controls: whether long-term memory is used at all and whether
 * finished tasks are remembered.
 */
package com.pelberio.mika.settings

data class MemorySwitches(
    val useMemory: Boolean = true,
    val rememberTasks: Boolean = true,
)
