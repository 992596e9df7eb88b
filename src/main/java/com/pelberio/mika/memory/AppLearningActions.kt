/*
 * Implements the learning actions by routing memory and skill operations through the runtime's
 * store and skill files on the IO dispatcher. Most methods are thin wrappers that suspend the
 * caller until the blocking call finishes. Viewing a skill only posts an open request. Saving
 * notes first publishes them, then copies them onto the stored conversation turn.
 */
package com.pelberio.mika.memory

import android.content.Context
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.memory.MemoryStore
import com.pelberio.mika.core.skills.PersonalSkill
import com.pelberio.mika.skills.PersonalSkillFiles
import com.pelberio.mika.ui.LearningActions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The finalizer's effect surface over real storage. Memory and skill reads
 *  and writes are blocking work and run on the IO dispatcher. */
class AppLearningActions(
  private val context: Context,
  private val memory: MemoryRuntime,
) : LearningActions {
  /**
   * This is a getter, so each access asks the runtime for its current store instead of keeping
   * one.
   */
  private val store: MemoryStore get() = memory.store()
  private val skills: PersonalSkillFiles get() = memory.skills()

  /**
   * crossinline lets the block run inside the withContext lambda.
   */
  private suspend inline fun <T> io(crossinline block: () -> T): T =
    withContext(Dispatchers.IO) { block() }

  /** True only when the store reports the undo succeeded. */
  override suspend fun undo(token: String): Boolean = io { store.undo(token) }

  override suspend fun approve(pendingId: String): Boolean =
    io { store.approve(pendingId) }

  /**
   * Only a successful result from the store counts as true.
   */
  override suspend fun forget(memoryId: String): Boolean =
    io { store.forget(memoryId).isSuccess }

  /** Asks the memory UI to open the given skill draft. */
  override fun viewSkill(draftId: String) {
    memory.requestOpen(MemoryOpen(draftId))
  }

  override suspend fun restoreSkill(name: String) {
    io {
      // Restoring also clears the skill's failure list.
      skills.update(name) { it: PersonalSkill ->
        it.copy(status = it.restoredStatus(), failures = emptyList())
      }
    }
  }

  override suspend fun deleteSkill(name: String) {
    io { skills.remove(name) }
  }

  override suspend fun save(notes: RunNotes) {
    memory.publish(notes)
    // Persist the notes onto the turn; any failure is swallowed so the
    // published notes stay usable.
    io {
      runCatching {
        ConversationStore.shared(context).updateTurn(
          notes.conversationId, notes.runId,
        ) {
          copy(
            memoryNotes = notes.memoryNotes,
            usedMemory = notes.usedMemory,
            skillNotes = notes.skillNotes,
          )
        }
      }
    }
  }
}
