/*
 * The pieces shared by the live (streaming) recognisers: the protocol a service speaks over its
 * socket, the updates it yields, the socket itself, the error a service reports, and helpers that
 * join transcript parts and turn PCM samples into little-endian bytes.
 */
package com.pelberio.mika.voice

import kotlinx.coroutines.channels.ReceiveChannel

/** One service's messages; an instance serves one session. */
interface LiveAsrProtocol {
    /** Text frames sent right after connecting. */
    fun opening(): List<String>

    /** Text frames sent after the last audio. */
    fun closing(): List<String>

    /** Interprets one server message; throws [LiveAsrError] for a service error. */
    fun read(message: String): LiveAsrUpdate

    /** Pause between audio packets. */
    val packetGapMs: Long get() = 0
}

sealed class LiveAsrUpdate {
    data object Started : LiveAsrUpdate()
    data object None : LiveAsrUpdate()
    data class Text(val stable: String, val tail: String) : LiveAsrUpdate()

    /** The session is over; [text] is the final transcript when the service gave one. */
    data class Ended(val text: String?) : LiveAsrUpdate()
}

/** An open connection to a live service. */
interface LiveAsrSocket {
    /** Server messages; closed when the connection ends, failing with the connection error. */
    val incoming: ReceiveChannel<String>
    suspend fun sendText(text: String)
    suspend fun sendAudio(bytes: ByteArray)
    fun close()
}

/** A service refused the session; [auth] when the key or credentials were rejected. */
class LiveAsrError(val code: String, val auth: Boolean) : Exception("ASR error $code")

/**
 * Joins transcript parts, skipping blanks; a space goes only between two parts that both touch
 * Latin letters or digits, so Chinese text joins without spaces.
 */
fun joinAsr(parts: List<String>): String {
    val out = StringBuilder()
    for (part in parts.map { it.trim() }.filter { it.isNotEmpty() }) {
        if (out.isNotEmpty() && out.last().isAsciiWord() && part.first().isAsciiWord()) out.append(' ')
        out.append(part)
    }
    return out.toString()
}

private fun Char.isAsciiWord() = this < '\u0080' && isLetterOrDigit()

/** The first [count] samples as 16-bit little-endian PCM. */
fun pcmBytes(samples: ShortArray, count: Int = samples.size): ByteArray {
    val out = ByteArray(count * 2)
    for (i in 0 until count) {
        val s = samples[i].toInt()
        out[2 * i] = s.toByte()
        out[2 * i + 1] = (s shr 8).toByte()
    }
    return out
}
