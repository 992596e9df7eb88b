/*
 * What the chat's memory and skill notes can do to real storage: undo a memory change, approve or
 * reject a pending memory, forget one, open, restore or delete a skill, and save a run's notes.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.memory.RunNotes

interface LearningActions {
    suspend fun undo(token: String): Boolean
    suspend fun approve(pendingId: String): Boolean
    /** A rejected pending memory is simply forgotten. */
    suspend fun reject(pendingId: String): Boolean = forget(pendingId)
    suspend fun forget(memoryId: String): Boolean
    fun viewSkill(draftId: String)
    suspend fun restoreSkill(name: String)
    suspend fun deleteSkill(name: String)
    suspend fun save(notes: RunNotes)
}
