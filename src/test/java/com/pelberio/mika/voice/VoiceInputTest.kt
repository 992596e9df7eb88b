package com.pelberio.mika.voice

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.settings.ProviderConfig
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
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
import stubs.funasr.FunAsrStub
import stubs.llm.ChatCompletionsStub

@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Before
    fun microphone() {
        AndroidKeyStoreStub.install()
        shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone hears a loud 440 Hz tone whose loudness changes every 50 ms.
        var t = 0L
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInShorts / 16L) // a real microphone delivers 16 samples per ms
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = ((4000 + 1000 * (t / 800 % 4)) * sin(2 * Math.PI * 440 * t++ / 16000)).toInt().toShort()
                return sizeInShorts
            }
        })
    }

    @After
    fun end() {
        scope.cancel()
        ShadowAudioRecord.clearSource()
    }

    /** Runs [session] until it ends, releasing it once [releaseWhen] holds for an event. */
    private fun run(session: SpeechSession, releaseWhen: (SpeechEvent) -> Boolean): List<SpeechEvent> {
        val events = CopyOnWriteArrayList<SpeechEvent>()
        val done = scope.launch { session.events.collect { e -> events += e; if (releaseWhen(e)) session.release() } }
        val deadline = System.currentTimeMillis() + 15_000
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
        val events = run(session) { it is SpeechEvent.Partial }
        assertTrue(events.toString(), events.any { it is SpeechEvent.Level && it.level > 0f })
        assertTrue(events.toString(), events.any { it is SpeechEvent.Partial && it.tail.endsWith("tone") })
        val final = events.last() as SpeechEvent.Final
        assertTrue(final.text, Regex("heard \\d+ ms tone").matches(final.text))
        assertEquals(listOf("START", "STOP"), stub.texts.toList())
    }

    /** The live probe passes against a FunASR server and reports Network for an address nobody answers. */
    @Test
    fun liveProbe(): Unit = FunAsrStub().use { stub ->
        assertNull(runBlocking { LiveAsrVerifier(FunAsrProtocol(AsrLanguage.Auto), stub.url).failure() })
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(SpeechFailure.Network, runBlocking { LiveAsrVerifier(FunAsrProtocol(), "ws://127.0.0.1:$closedPort").failure() })
        // An unreachable chosen server fails the session the same way.
        app.speech.saveFunAsr("ws://127.0.0.1:$closedPort", AsrLanguage.Auto)
        val events = run(app.voice.start(null)) { false }
        assertEquals(SpeechEvent.Failed(SpeechFailure.Network), events.last())
    }

    /** A provider's audio model transcribes the recording after release; a missing provider is Unavailable. */
    @Test
    fun providerTranscription(): Unit = ChatCompletionsStub().use { stub ->
        val id = app.providers.add("Stub", ProviderConfig.Kind.Custom, stub.baseUrl, "sk-test")
        app.speech.setChoice(SpeechChoice.Provider(id, "gpt-4o-audio-preview"))
        val session = app.voice.start("en")
        var levels = 0
        // Released after about half a second of speech, enough to be transcribed.
        val events = run(session) { it is SpeechEvent.Level && ++levels == 10 }
        assertTrue(events.toString(), events.contains(SpeechEvent.Converting))
        val final = events.last() as SpeechEvent.Final
        assertTrue(final.text, final.text.startsWith("Answer: Transcribe this audio verbatim"))
        assertEquals(1, stub.requests)

        app.providers.remove(id)
        assertEquals(listOf(SpeechEvent.Failed(SpeechFailure.Unavailable(SpeechEngineSpec.Why.ProviderMissing))),
            run(app.voice.start(null)) { false })
    }
}
