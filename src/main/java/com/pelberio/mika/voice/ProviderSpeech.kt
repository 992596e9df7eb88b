/*
 * Runs one recording for a provider's transcription model: the microphone records into memory
 * until release (or the length limit), then the samples go as a WAV to transcribe and its text
 * becomes the final event. Only levels arrive while recording, since nothing is transcribed live.
 */
package com.pelberio.mika.voice

import com.pelberio.mika.core.model.ModelError
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class ProviderSpeech(
    private val recorder: PcmRecorder,
    private val transcribe: suspend (ByteArray) -> String,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val limitMs: Long = LIMIT_MS,
) : SpeechSession {
    override val live = false
    override val unlimited = false

    private val out = SessionEvents()
    override val events: Flow<SpeechEvent> = out.flow

    private var released = false
    private var levels: Job? = null
    private var limit: Job? = null
    private var work: Job? = null

    init {
        if (!recorder.start()) {
            out.finish(SpeechEvent.Failed(SpeechFailure.MicUnavailable))
        } else {
            levels = scope.launch { recorder.level.collect { out.send(SpeechEvent.Level(it)) } }
            // The recording stops by itself at the limit and is transcribed as if released.
            limit = scope.launch {
                delay(limitMs)
                release()
            }
        }
    }

    @Synchronized
    override fun release() {
        if (released || out.finished || out.cancelled) return
        released = true
        out.send(SpeechEvent.Converting)
        levels?.cancel()
        limit?.cancel()
        work = scope.launch {
            val samples = recorder.stop()
            // Less than a quarter second holds no words; it ends empty without a network call.
            if (samples.size < PcmRecorder.SAMPLE_RATE / 4) {
                out.finish(SpeechEvent.Final(""))
                return@launch
            }
            try {
                out.finish(SpeechEvent.Final(transcribe(PcmRecorder.wav(samples)).trim()))
            } catch (e: CancellationException) {
                throw e
            } catch (e: ModelError.Network) {
                out.finish(SpeechEvent.Failed(SpeechFailure.Network))
            } catch (e: ModelError) {
                out.finish(SpeechEvent.Failed(SpeechFailure.Provider(e)))
            } catch (e: IOException) {
                out.finish(SpeechEvent.Failed(SpeechFailure.Network))
            }
        }
    }

    @Synchronized
    override fun cancel() {
        if (!out.cancel()) return
        levels?.cancel(); limit?.cancel(); work?.cancel(); recorder.cancel()
    }

    companion object {
        const val LIMIT_MS = 60_000L
    }
}
