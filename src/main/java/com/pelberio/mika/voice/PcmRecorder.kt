/*
 * Records 16 kHz mono 16-bit microphone audio with AudioRecord on an IO coroutine. A streaming
 * recorder hands each read frame to the chunks channel as it arrives; unless takeFrames is set the
 * recorder also keeps every sample, which stop returns (the provider engine turns them into a
 * WAV). level publishes the loudness of the latest frame from 0 to 1.
 */
package com.pelberio.mika.voice

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** A microphone whose audio is consumed while it records. */
interface StreamingRecorder {
    /** Opens the microphone; false when it cannot be opened. */
    fun start(): Boolean
    val level: Flow<Float>

    /** Frames as they are recorded; closed after [stop] or [cancel]. */
    val chunks: ReceiveChannel<ShortArray>

    /** Ends recording after the frame in progress and returns the kept samples. */
    suspend fun stop(): ShortArray

    /** Ends recording at once and drops everything. */
    fun cancel()
}

class PcmRecorder(
    private val streaming: Boolean = false,
    private val takeFrames: Boolean = false,
) : StreamingRecorder {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _level = MutableStateFlow(0f)
    override val level: Flow<Float> = _level
    private val channel = Channel<ShortArray>(Channel.UNLIMITED)
    override val chunks: ReceiveChannel<ShortArray> = channel
    private val kept = ByteArrayOutputStream()
    private var record: AudioRecord? = null
    private var reader: Job? = null
    @Volatile private var running = false

    @SuppressLint("MissingPermission")
    @Synchronized
    override fun start(): Boolean {
        if (record != null) return false
        val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) return false
        val r = runCatching {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, FRAME_SAMPLES * 4))
        }.getOrNull() ?: return false
        if (r.state != AudioRecord.STATE_INITIALIZED || runCatching { r.startRecording() }.isFailure ||
            r.recordingState != AudioRecord.RECORDSTATE_RECORDING
        ) {
            r.release()
            return false
        }
        record = r
        running = true
        reader = scope.launch {
            val frame = ShortArray(FRAME_SAMPLES)
            while (running && isActive) {
                val n = r.read(frame, 0, frame.size)
                if (n < 0) break
                if (n == 0) continue
                val samples = frame.copyOf(n)
                _level.value = levelOf(samples)
                if (!takeFrames) synchronized(kept) { kept.write(pcmBytes(samples)) }
                if (streaming) channel.trySend(samples)
            }
        }
        return true
    }

    override suspend fun stop(): ShortArray {
        running = false
        reader?.join()
        finish()
        val bytes = synchronized(kept) { kept.toByteArray() }
        val out = ShortArray(bytes.size / 2)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out)
        return out
    }

    override fun cancel() {
        running = false
        reader?.cancel()
        finish()
        synchronized(kept) { kept.reset() }
    }

    @Synchronized
    private fun finish() {
        channel.close()
        record?.let { runCatching { it.stop() }; it.release() }
        record = null
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        private const val FRAME_SAMPLES = 800

        /** RMS loudness scaled so ordinary speech reaches about 1. */
        fun levelOf(samples: ShortArray): Float {
            if (samples.isEmpty()) return 0f
            var sum = 0.0
            for (s in samples) sum += s.toDouble() * s
            return (sqrt(sum / samples.size) / 6000.0).coerceIn(0.0, 1.0).toFloat()
        }

        /** A 16 kHz mono 16-bit WAV file of [samples]. */
        fun wav(samples: ShortArray): ByteArray {
            val data = pcmBytes(samples)
            return ByteBuffer.allocate(44 + data.size).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
                .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(data.size).put(data)
                .array()
        }
    }
}
