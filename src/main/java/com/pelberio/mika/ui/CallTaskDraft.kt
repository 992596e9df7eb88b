/*
 * Holds the editable fields of a call task as Compose state, so each edit recomposes whatever
 * reads it. fill loads a number and brief into the fields, puts the questions one per line and
 * clears the SIM choice. Saver stores six strings, with a null SIM stored as an empty string.
 * Restore rebuilds a draft only from exactly six entries.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

import com.pelberio.mika.calls.CallTaskBrief

internal class CallTaskDraft {
    var number by mutableStateOf("")
    var goal by mutableStateOf("")
    var questions by mutableStateOf("")
    var context by mutableStateOf("")
    var constraints by mutableStateOf("")
    var simOverride by mutableStateOf<String?>(null)

    /**
     * simOverride is not checked, so a draft whose only change is a SIM choice still counts as
     * empty.
     */
    val hasContent get() = number.isNotBlank() || goal.isNotBlank() ||
        questions.isNotBlank() || context.isNotBlank() || constraints.isNotBlank()

    fun fill(number: String, brief: CallTaskBrief) {
        this.number = number
        goal = brief.goal
        questions = brief.questions.joinToString("\n")
        context = brief.context
        constraints = brief.constraints
        simOverride = null
    }

    companion object {
        val Saver: Saver<CallTaskDraft, Any> = listSaver(
            save = { draft -> listOf(
                draft.number, draft.goal, draft.questions, draft.context,
                draft.constraints, draft.simOverride.orEmpty(),
            ) },
            restore = { fields -> fields.takeIf { it.size == 6 }?.let {
                // Any list that is not exactly six entries long gives null here instead of a
                // draft.
                CallTaskDraft().apply {
                    number = it[0] as String
                    goal = it[1] as String
                    questions = it[2] as String
                    context = it[3] as String
                    constraints = it[4] as String
                    // An empty string turns back into null, the reverse of orEmpty in save.
                    simOverride = (it[5] as String).ifEmpty { null }
                }
            } },
        )
    }
}
