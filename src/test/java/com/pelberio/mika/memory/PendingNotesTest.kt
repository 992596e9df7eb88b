/*
 * Writes two pending memory items and a chat turn carrying matching pending notes for run r1. It
 * then starts the app through StartRig and opens that conversation by intent. Allowing the first
 * note and denying the second must leave only p1 in the store, now active. The notes must also be
 * cleared from both the turn and the memory notes kept for r1.
 */
package com.pelberio.mika.memory

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.memory.MemoryStatus
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.StartRig
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.pelberio.mika.ui.mainThreadComposeRule

/** A run's pending memory notes are allowed or denied under its turn in the chat. */
@RunWith(RobolectricTestRunner::class)
class PendingNotesTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }

    @Test
    fun pendingNotesAllowedOrDeniedInTheChat() {
        val pending = listOf("p1" to "The user lives in Lyon", "p2" to "The user drinks tea")
        // The memory file is written before the app starts, with both items in pending status.
        File(rig.app.filesDir, "memory-v1.json").writeText(Json.encodeToString(ListSerializer(MemoryItem.serializer()),
            pending.map { (id, text) -> MemoryItem(id, MemoryKind.fact, text, status = MemoryStatus.pending) }))
        val chat = rig.app.conversations.newConversation()
        // Each note's pendingId matches the id of an item written above.
        rig.app.conversations.append(chat, Turn("Remember me", "Done", "succeeded", runId = "r1",
            memoryNotes = pending.map { (id, text) -> MemoryNote("pending", text, pendingId = id) }))

        val activity = rig.start()
        rig.waitForText("Scan to pair")
        // The conversation is opened by a new intent once the start page, showing "Scan to pair",
        // is up.
        activity.newIntent(Intent().putExtra(MainActivity.EXTRA_OPEN_CONVERSATION, chat))
        rig.waitForText("想记住：The user lives in Lyon")
        // The first Allow belongs to the first pending note. Once that note is gone, the first
        // Deny left belongs to the second note.
        rule.onAllNodesWithText("Allow")[0].performClick()
        rig.waitFor(what = "allowed") { !rig.shows("想记住：The user lives in Lyon") }
        rule.onAllNodesWithText("Deny")[0].performClick()
        rig.waitFor(what = "denied") { !rig.shows("想记住：The user drinks tea") }

        val items = rig.app.memory.store().items.value
        // The denied p2 is gone from the store entirely, not kept under another status.
        assertEquals(listOf("p1" to MemoryStatus.active), items.map { it.id to it.status })
        rig.waitFor(what = "notes saved") { rig.app.conversations.turns(chat).single().memoryNotes.isEmpty() }
        assertTrue(rig.app.memory.notes.value["r1"]?.memoryNotes?.isEmpty() == true)
    }
}
