/*
 * Exercises voice sessions from app.voice.start against each engine: FunASR, a provider's audio
 * model, Bailian, Doubao and the system recogniser. Each test stores a choice through app.speech
 * and starts a session. run then collects that session's events on a background scope until the
 * flow completes, releasing the session when a chosen event arrives. Audio comes from
 * ShadowAudioRecord, fed with a paced tone in microphone and cleared in end. The assertions check
 * the ordered events (levels, partials, a closing Final or Failed) and what each stub recorded.
 */
package com.pelberio.mika.voice

import android.Manifest
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.settings.ProviderConfig
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubs.keystore.AndroidKeyStoreStub
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.bailian.BailianStub
import stubs.doubao.DoubaoStub
import stubs.funasr.FunAsrStub
import stubs.llm.ChatCompletionsStub

@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()
    /**
     * SupervisorJob stops one failing collector from cancelling the scope. Default runs collection
     * off the test thread, which only polls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Before
    fun microphone() {
        AndroidKeyStoreStub.install()
        // Granted before any test starts a session, since every session here records from the
        // microphone.
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone hears a loud 440 Hz tone whose loudness changes every 50 ms.
        var t = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Paces reads like real audio: a read of 1600 shorts sleeps 100 ms.
                Thread.sleep(sizeInShorts / 16L) // a real microphone delivers 16 samples per ms
                // t counts samples across reads. The amplitude is 4000 + 1000 × (t/800 mod 4):
                // 4000 for samples 0–799, 5000 for 800–1599, up to 7000, then back to 4000. Each
                // step lasts 800 samples, which is 50 ms at 16 kHz. The peak of 7000 fits a Short
                // and is above the 1000 that BailianStub counts as loud.
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = ((4000 + 1000 * (t / 800 % 4)) * sin(2 * Math.PI * 440 * t++ / 16000)).toInt().toShort()
                // Every read is filled completely and never returns fewer samples than asked.
                return sizeInShorts
            }
        })
    }

    @After
    fun end() {
        // Cancels any collector a failed test left running, and removes the tone so later tests'
        // recorders don't read it.
        scope.cancel()
        ShadowAudioRecord.clearSource()
    }

    /** Runs [session] until it ends, releasing it once [releaseWhen] holds for an event. */
    private fun run(session: SpeechSession, releaseWhen: (SpeechEvent) -> Boolean): List<SpeechEvent> {
        // The collector on Default appends while the test thread reads the list for its timeout
        // message, so it must be safe to share.
        val events = CopyOnWriteArrayList<SpeechEvent>()
        // release is called from inside collection, and the job completes only when the session's
        // event flow itself completes.
        val done = scope.launch { session.events.collect { e -> events += e; if (releaseWhen(e)) session.release() } }
        val deadline = System.currentTimeMillis() + 15_000
        // Polls every 20 ms for at most 15 s; on timeout the message lists the events gathered so
        // far.
        while (done.isActive) {
            check(System.currentTimeMillis() < deadline) { "session did not end: $events" }
            Thread.sleep(20)
        }
        return events
    }

    /** FunASR: levels and partials while speaking, the final text after release. */
    @Test
    fun funAsrSessionStreamsAndEndsWithFinalText(): Unit = FunAsrStub().use { stub ->
        app.speech.saveFunAsr(stub.url, AsrLanguage.Auto)
        val session = app.voice.start(null)
        assertTrue(session.live)
        // Released at the first partial, once the stub has heard some audio.
        val events = run(session) { it is SpeechEvent.Partial }
        assertTrue(events.toString(), events.any { it is SpeechEvent.Level && it.level > 0f })
        assertTrue(events.toString(), events.any { it is SpeechEvent.Partial && it.tail.endsWith("tone") })
        // The cast fails the test unless the session's last event is Final.
        val final = events.last() as SpeechEvent.Final
        assertTrue(final.text, Regex("heard \\d+ ms tone").matches(final.text))
        // The stub got exactly two text messages, START then STOP.
        assertEquals(listOf("START", "STOP"), stub.texts.toList())
    }

    /** A FunASR server that stops without a final message leaves the last partial as the text. */
    @Test
    fun funAsrSessionWithoutFinalEndsWithLastPartial(): Unit = FunAsrStub(sendsFinal = false).use { stub ->
        app.speech.saveFunAsr(stub.url, AsrLanguage.Auto)
        // With sendsFinal false the stub never sends a final message, yet the session still ends
        // in a Final with the tone text.
        val events = run(app.voice.start(null)) { it is SpeechEvent.Partial }
        val final = events.last() as SpeechEvent.Final
        assertTrue(final.text, Regex("heard \\d+ ms tone").matches(final.text))
    }

    /** The live probe passes against a FunASR server and reports Network for an address nobody answers. */
    @Test
    fun liveProbe(): Unit = FunAsrStub().use { stub ->
        assertNull(runBlocking { LiveAsrVerifier(FunAsrProtocol(AsrLanguage.Auto), stub.url).failure() })
        // Binds a free port and closes it at once, so nothing listens there.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(SpeechFailure.Network, runBlocking { LiveAsrVerifier(FunAsrProtocol(), "ws://127.0.0.1:$closedPort").failure() })
        // An unreachable chosen server fails the session the same way.
        app.speech.saveFunAsr("ws://127.0.0.1:$closedPort", AsrLanguage.Auto)
        // Never released, so the session has to end on its own, here with the connection failure.
        val events = run(app.voice.start(null)) { false }
        assertEquals(SpeechEvent.Failed(SpeechFailure.Network), events.last())
    }

    /** A provider's audio model transcribes the recording after release; a missing provider is Unavailable. */
    @Test
    fun providerTranscription(): Unit = ChatCompletionsStub().use { stub ->
        val id = app.providers.add("Stub", ProviderConfig.Kind.Custom, stub.baseUrl, "sk-test")
        // The choice names the provider by the id that add returned.
        app.speech.setChoice(SpeechChoice.Provider(id, "gpt-4o-audio-preview"))
        val session = app.voice.start("en")
        var levels = 0
        // Released after about half a second of speech, enough to be transcribed.
        val events = run(session) { it is SpeechEvent.Level && ++levels == 10 }
        // The session must report Converting somewhere among its events.
        assertTrue(events.toString(), events.contains(SpeechEvent.Converting))
        val final = events.last() as SpeechEvent.Final
        assertTrue(final.text, final.text.startsWith("Answer: Transcribe this audio verbatim"))
        // One request for the whole recording.
        assertEquals(1, stub.requests)

        // The stored choice still names the removed id.
        app.providers.remove(id)
        // Exactly one event: the session fails without a single Level, so no audio was read.
        assertEquals(listOf(SpeechEvent.Failed(SpeechFailure.Unavailable(SpeechEngineSpec.Why.ProviderMissing))),
            run(app.voice.start(null)) { false })
    }

    /** Ends in the final text of a tone, after partials of it while speaking. */
    private fun assertDictated(events: List<SpeechEvent>) {
        assertTrue(events.toString(), events.any { it is SpeechEvent.Partial && it.tail.endsWith("tone") })
        assertTrue(events.toString(), Regex("heard \\d+ ms tone").matches((events.last() as SpeechEvent.Final).text))
    }

    /** Bailian: the chosen region's key opens a run-task for its model; finish-task brings the final sentence. */
    @Test
    fun bailianSession(): Unit = BailianStub("sk-bailian").use { stub ->
        app.speech.setEndpoints(bailian = stub.url)
        // The key is stored for Singapore, while the endpoint override points every Bailian
        // session at the stub.
        app.speech.saveBailian("sk-bailian", SpeechChoice.Bailian("paraformer-realtime-v2", BailianRegion.Singapore))
        assertDictated(run(app.voice.start(null)) { it is SpeechEvent.Partial })
        // Each task message becomes (action, payload). Destructuring takes the first two messages,
        // expected to be run-task and then finish-task.
        val (opened, finished) = stub.tasks.map { it["header"]!!.jsonObject["action"]!!.jsonPrimitive.content to it["payload"]!!.jsonObject }
        // The model from the choice reaches the run-task payload.
        assertEquals("run-task" to "paraformer-realtime-v2", opened.first to opened.second["model"]!!.jsonPrimitive.content)
        assertEquals("finish-task", finished.first)
    }

    /** Doubao: the saved API key and plan open the socket; binary frames carry the request, audio and results. */
    @Test
    fun doubaoSession(): Unit = DoubaoStub("volc-key").use { stub ->
        app.speech.setEndpoints(doubao = stub.url)
        app.speech.saveDoubao(DoubaoCredentials(apiKey = "volc-key"), "volc.seedasr.sauc.duration")
        assertDictated(run(app.voice.start(null)) { it is SpeechEvent.Partial })
        // One request per session.
        assertEquals(1, stub.requests.size)
    }

    /** Refused keys and plans fail as auth errors; engines without credentials fail before the microphone opens. */
    @Test
    fun cloudEnginesRefused(): Unit = BailianStub("sk-bailian").use { bailian -> DoubaoStub("volc-key").use { doubao ->
        fun authFailed(events: List<SpeechEvent>) =
            assertTrue(events.toString(), ((events.last() as SpeechEvent.Failed).failure as SpeechFailure.Provider).error is ModelError.Auth)
        app.speech.setEndpoints(bailian = bailian.url, doubao = doubao.url)
        // The key differs from the stub's sk-bailian, so the handshake gets 401, which must
        // surface as ModelError.Auth.
        app.speech.saveBailian("sk-other", SpeechChoice.Bailian("fun-asr-realtime", BailianRegion.Beijing))
        authFailed(run(app.voice.start(null)) { false })
        // Here the key matches and the concurrent plan is what gets refused; doubaoSession passes
        // with the same key and the duration plan.
        app.speech.saveDoubao(DoubaoCredentials(apiKey = "volc-key"), "volc.seedasr.sauc.concurrent")
        authFailed(run(app.voice.start(null)) { false })

        // A single Failed event with no Level before it shows that the microphone never opened.
        fun unavailable(why: SpeechEngineSpec.Why) =
            assertEquals(listOf(SpeechEvent.Failed(SpeechFailure.Unavailable(why))), run(app.voice.start(null)) { false })
        // Clearing credentials while the choice still names the engine yields the not-configured
        // reason.
        app.speech.clearDoubao()
        app.speech.setChoice(SpeechChoice.Doubao("volc.seedasr.sauc.duration"))
        unavailable(SpeechEngineSpec.Why.DoubaoNotConfigured)
        app.speech.clearBailian(BailianRegion.Beijing)
        app.speech.setChoice(SpeechChoice.Bailian("fun-asr-realtime", BailianRegion.Beijing))
        unavailable(SpeechEngineSpec.Why.BailianNotConfigured)
    } }

    /** The system recogniser: partial and final results become the session's text; no match keeps the partial. */
    @Test
    fun systemRecogniser() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        app.speech.setChoice(SpeechChoice.System)
        fun said(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        fun recognise(end: (ShadowSpeechRecognizer) -> Unit): List<SpeechEvent> {
            val session = app.voice.start("en-US")
            // Idling the main looper lets the session create its recogniser and start listening
            // before the shadow is fetched.
            shadowOf(Looper.getMainLooper()).idle()
            val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            // The language given to start reaches the recogniser intent.
            assertEquals("en-US", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
            recognizer.triggerOnReadyForSpeech(Bundle())
            recognizer.triggerOnPartialResults(said("hello"))
            end(recognizer)
            shadowOf(Looper.getMainLooper()).idle()
            // Collects until the flow completes, which needs the end callback above; the wait is
            // capped at five seconds.
            return runBlocking { withTimeout(5_000) { session.events.toList() } }
        }
        // Partial("", "hello"): the partial text sits in the second field, and the final result
        // replaces it.
        assertEquals(listOf(SpeechEvent.Partial("", "hello"), SpeechEvent.Final("hello world")),
            recognise { it.triggerOnResults(said("hello world")) })
        // ERROR_NO_MATCH after a partial still ends in Final, carrying the last partial "hello".
        assertEquals(SpeechEvent.Final("hello"), recognise { it.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH) }.last())
    }
}
