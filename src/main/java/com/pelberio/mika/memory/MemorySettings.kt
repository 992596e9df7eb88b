/*
 * The memory page's switches, kept in SharedPreferences: using long-term memory, saving new
 * memories, remembering tasks, the privacy guard, visual memory and the overnight review state
 * ("off", "on" or "edited"). switches carries the two the runs read.
 */
package com.pelberio.mika.memory

import android.content.Context
import com.pelberio.mika.settings.MemorySwitches
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MemorySettings(context: Context) {
    private val prefs = context.getSharedPreferences("memory-settings", Context.MODE_PRIVATE)

    private val _switches = MutableStateFlow(read())
    val switches: StateFlow<MemorySwitches> = _switches.asStateFlow()

    private fun read() = MemorySwitches(
        useMemory = prefs.getBoolean(USE, true),
        rememberTasks = prefs.getBoolean(TASKS, true),
    )

    fun setUseMemory(on: Boolean) { prefs.edit().putBoolean(USE, on).apply(); _switches.value = read() }

    val writeEnabled: Boolean get() = prefs.getBoolean(WRITE, true)
    fun setWriteEnabled(on: Boolean) = prefs.edit().putBoolean(WRITE, on).apply()

    val memorySafety: Boolean get() = prefs.getBoolean(SAFETY, true)
    fun setMemorySafety(on: Boolean) = prefs.edit().putBoolean(SAFETY, on).apply()

    val visualMemory: Boolean get() = prefs.getBoolean(VISUAL, false)
    fun setVisualMemory(on: Boolean) = prefs.edit().putBoolean(VISUAL, on).apply()

    val dreamState: String get() = prefs.getString(DREAM, "off") ?: "off"
    fun setDreamState(state: String) = prefs.edit().putString(DREAM, state).apply()

    private companion object {
        const val USE = "use_memory"
        const val TASKS = "remember_tasks"
        const val WRITE = "write_enabled"
        const val SAFETY = "memory_safety"
        const val VISUAL = "visual_memory"
        const val DREAM = "dream_state"
    }
}
