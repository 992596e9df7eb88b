/*
 * Robolectric tests of how call history and call settings are stored. Records are appended through
 * act, which runs each suspend call on its own thread. The test reads the backing
 * SharedPreferences to check that numbers and transcript words do not appear as written. It marks,
 * deletes and clears records and rereads them through a fresh CallHistory. Settings are checked
 * the same way for the API key, along with refusal of mixed credentials and prepare failing with
 * no helper.
 */
package com.pelberio.mika.calls

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.mcp.Harness.waitFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class CallHistoryTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    @Before fun keystore() = AndroidKeyStoreStub.install()

    /**
     * Every record has the same times and transcript, and only the id and number differ, so order
     * and lookups go by id.
     */
    private fun record(id: String, number: String) = CallRecord(id, number, CallDirection.INCOMING, 1_000, 61_000,
        "answered", listOf(CallTranscriptLine("caller", "hello, is this the landlord?")))

    /** Runs a call action the way the calls page does: a coroutine whose work hops to the main thread. */
    private fun <T> act(block: suspend () -> T): T {
        var result: Result<T>? = null
        // The block runs on a separate thread under runBlocking(Dispatchers.IO), which leaves this
        // thread free to poll in waitFor. Any exception is kept in the Result and rethrown by
        // getOrThrow.
        Thread { result = runCatching { runBlocking(Dispatchers.IO) { block() } } }.start()
        waitFor(what = "call action") { result != null }
        return result!!.getOrThrow()
    }

    @Test
    fun historyIsKeptEncryptedAndCanBeMarkedDeletedAndCleared() {
        val calls = app.calls
        act { calls.records.append(record("c1", "+15550001")) }
        act { calls.records.append(record("c2", "+15550002")) }
        // Newest first: c2 was appended after c1.
        assertEquals(listOf("c2", "c1"), calls.history.value.map { it.id })
        val stored = app.getSharedPreferences("mika_call_history", Context.MODE_PRIVATE).all.values.joinToString()
        assertTrue(stored.isNotEmpty())
        // The joined stored values must contain neither the number nor a transcript word, and the
        // message shows what was stored.
        assertFalse(stored, stored.contains("+15550001") || stored.contains("landlord"))

        assertTrue(act { calls.setHistoryHandled("c1", true) }.ok)
        assertTrue(calls.history.value.first { it.id == "c1" }.handled)
        // Deleting an unknown id reports failure.
        assertFalse(act { calls.deleteHistory("missing") }.ok)
        assertTrue(act { calls.deleteHistory("c2") }.ok)
        // What was saved reads back in a new process.
        val reread = CallHistory(app)
        assertTrue(act { reread.load() })
        assertEquals(listOf("c1" to true), reread.state.value.map { it.id to it.handled })

        assertTrue(act { calls.clearHistory() }.ok)
        assertTrue(calls.history.value.isEmpty())
    }

    @Test
    fun credentialsAreSavedEncryptedAndPrepareReportsTheMissingHelper() {
        val settings = app.calls.settings
        settings.saveCredentials("", "", "volc-api-key-123")
        val stored = app.getSharedPreferences("mika_call_settings", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored.contains("volc-api-key-123"))
        assertTrue(settings.credentials()!!.valid)
        // An API key together with a legacy app id is refused.
        assertTrue(runCatching { settings.saveCredentials("app", "", "key") }.isFailure)

        // The shell helper that bridges call audio is a device part; here there is none.
        assertFalse(act { app.calls.prepare() }.ok)
    }
}
