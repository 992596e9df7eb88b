/*
 * Writes a finished run's memory notes, used-memory record and skill notes into the conversation
 * turn for that run id. A failure is logged as a warning and returned as a failed Result instead
 * of thrown.
 */
package com.pelberio.mika.task

import android.util.Log

import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.memory.RunNotes

/**
 * Memory notes for the finished run in [TaskRun] memory storage.
 */
private class NotesSaver(private val taskRun: TaskRun, private val conversations: ConversationStore, private val runId: String, private val notes: RunNotes) {
    fun save(): Result<Unit> =
        runCatching {
            conversations.updateTurn(taskRun.conversationId, runId) { copy(memoryNotes = notes.memoryNotes, usedMemory = notes.usedMemory, skillNotes = notes.skillNotes) }
        }.onFailure { Log.w("MikaTask", "could not save memory notes", it) }
}
