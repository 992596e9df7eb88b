/*
 * A short note the pill shows for a moment (sent, no microphone, not understood): its text, the
 * kind it is drawn as, whether a tap on it opens Mika, and its sequence number.
 */
package com.pelberio.mika.capsule

data class CapsuleNote(val text: String, val kind: CapsuleKind, val opensMika: Boolean, val id: Int)
