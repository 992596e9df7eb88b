package com.pelberio.mika.task

import com.pelberio.mika.chat.Rig
import com.pelberio.mika.core.run.RunPhase
import com.pelberio.mika.ui.ExchangeStatus
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RunRecoveryTest {
    /**
     * A run left waiting on ask_user is what a killed process leaves: runs-v3.json says Running.
     * MikaApp.onCreate runs once per test before its body, so the next start is simulated by
     * calling the step onCreate calls (runRecovery.recover()) on that same state.
     */
    @Test
    fun runCutOffByRestartIsMarkedInterruptedInItsConversation() = Rig().use { rig ->
        rig.send("""Paint it. ask_user {"question":"Which color?","options":["Blue","Red"]}""")
        rig.status<ExchangeStatus.NeedsInput>()
        val onDisk = JSONArray(File(rig.app.filesDir, "runs-v3.json").readText()).getJSONObject(0)
        assertEquals("Running", onDisk.getString("phase"))
        val cut = rig.app.runRecovery.recover()
        assertEquals(listOf(onDisk.getString("id")), cut.map { it.id.value })
        val run = rig.app.runStore.all().single()
        assertEquals(RunPhase.Interrupted, run.phase)
        val turn = rig.app.conversations.turns(run.threadId).last()
        assertEquals("Task interrupted" to "failed", turn.outcome to turn.status)
        assertTrue(rig.app.runRecovery.recover().isEmpty())
    }
}
