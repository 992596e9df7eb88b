/*
 * One line of a call transcript: the speaker role ("caller" or "assistant") and the text.
 */
package com.pelberio.mika.calls

import kotlinx.serialization.Serializable

@Serializable
data class CallTranscriptLine(val role: String, val text: String)
