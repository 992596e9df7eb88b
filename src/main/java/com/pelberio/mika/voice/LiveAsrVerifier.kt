/*
 * Tests a live service before it is saved: connects, sends the opening messages, waits for the
 * session to start, streams half a second of silence and the closing messages, and waits for the
 * session to end. failure returns null when that all worked, or what went wrong.
 */
package com.pelberio.mika.voice

import com.pelberio.mika.core.model.ModelError
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class LiveAsrVerifier(
    private val protocol: LiveAsrProtocol,
    private val endpoint: String,
    private val headers: Map<String, String> = emptyMap(),
    private val connect: suspend (String, Map<String, String>) -> LiveAsrSocket = { url, h ->
        LiveAsrTransport().connect(url, h)
    },
    private val timeoutMs: Long = 10_000,
) {
    suspend fun failure(): SpeechFailure? {
        var socket: LiveAsrSocket? = null
        return try {
            withTimeout(timeoutMs) {
                val s = connect(endpoint, headers).also { socket = it }
                for (text in protocol.opening()) s.sendText(text)
                while (protocol.read(s.incoming.receive()) != LiveAsrUpdate.Started) Unit
                s.sendAudio(pcmBytes(ShortArray(PcmRecorder.SAMPLE_RATE / 2)))
                for (text in protocol.closing()) s.sendText(text)
                while (protocol.read(s.incoming.receive()) !is LiveAsrUpdate.Ended) Unit
            }
            null
        } catch (e: TimeoutCancellationException) {
            SpeechFailure.Network
        } catch (e: CancellationException) {
            throw e
        } catch (e: LiveAsrError) {
            SpeechFailure.Provider(if (e.auth) ModelError.Auth() else ModelError.BadResponse("ASR error ${e.code}"))
        } catch (e: IOException) {
            SpeechFailure.Network
        } catch (e: Exception) {
            SpeechFailure.Provider(ModelError.BadResponse("Invalid ASR response"))
        } finally {
            socket?.close()
        }
    }
}
