/*
 * Decides when a farewell exchange has been fully played so that the call can be fenced. It needs
 * a complete caller turn, then assistant audio that actually grows past its start offset, then
 * closing assistant text. The byte total and epoch are counted since the last flush.
 */
package com.pelberio.mika.calls

internal class CallFarewellPlayback {
    private var epoch = 0L
    private var totalBytes = 0L
    private var haveCallerTurn = false
    private var explicit = false
    private var responseStartBytes: Long? = null
    private var audioEnded = false; private var goodbyeSpoken = false
    val hasPlaybackSinceFlush get() = totalBytes > 0L

    /**
     * Moves the epoch forward by 2 so fences from before the flush do not match the new counts.
     */
    fun afterPairedFlush() { epoch += 2L; totalBytes = 0L; cancelCandidate() }
    fun callerFinal(text: String, complete: Boolean) { cancelCandidate(); haveCallerTurn = complete && text.isNotBlank(); explicit = haveCallerTurn && CallFarewellPolicy.isExplicitCallerFarewell(text) }
    /**
     * A second response start while one is pending drops the candidate. The caller turn is then
     * cleared, so no new start offset is recorded.
     */
    fun audioStarted() { if (responseStartBytes != null) cancelCandidate(); if (haveCallerTurn) responseStartBytes = totalBytes }
    fun audio(bytes: Int) { totalBytes += bytes }
    /**
     * For example, a start offset of 4000 followed by 3200 bytes sets this to true. No bytes
     * leaves it false.
     */
    fun audioEnded() { audioEnded = responseStartBytes?.let { totalBytes > it } == true }
    fun assistantFinal(text: String) { if (haveCallerTurn && CallFarewellPolicy.isAssistantClosing(text)) goodbyeSpoken = true else cancelCandidate() }
    /**
     * Returns a fence only once, because taking it resets the candidate.
     */
    fun takeFence(): CallFarewellFence? = if (haveCallerTurn && audioEnded && goodbyeSpoken) CallFarewellFence(epoch, totalBytes, explicit).also { cancelCandidate() } else null
    fun cancelCandidate() { haveCallerTurn = false; explicit = false; responseStartBytes = null; audioEnded = false; goodbyeSpoken = false }
}
