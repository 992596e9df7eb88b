/*
 * Winds up the apps a run left on its agent display when the run ends: each task the run brought
 * up there (any task not marked as there before) is moved to the main display, so the user finds
 * the app where the run left it instead of losing it with the display. The outcome is one line of
 * detail for the run record.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.uistate.AfterTaskMarks
import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppsAfterTaskEnd {
    /** The packages moved to the main display and the tasks that would not move. */
    data class Outcome(val moved: List<String>, val stuck: Int) {
        val detail: String get() = "moved=${moved.joinToString(",")} stuck=$stuck"
    }

    /** Tops past this many tasks are left alone, so a display that keeps refilling cannot loop. */
    private const val MAX_TASKS = 16

    suspend fun finish(shell: IMikaShell, displayId: Int, marks: AfterTaskMarks?): Outcome = withContext(Dispatchers.IO) {
        val moved = ArrayList<String>()
        var stuck = 0
        for (i in 0 until MAX_TASKS) {
            val top = runCatching { shell.topTaskId(displayId) }.getOrDefault(-1)
            if (top < 0 || marks?.taskIdsBefore?.contains(top) == true) break
            val pkg = runCatching { shell.packageOfTask(top) }.getOrNull()
            if (runCatching { shell.moveTask(top, 0) }.getOrDefault(false)) {
                moved += pkg ?: "task:$top"
            } else {
                stuck++
                break
            }
        }
        Outcome(moved, stuck)
    }
}
