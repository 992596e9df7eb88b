/*
 * Parses what the user types on the pairing step: the six-digit pairing code (spaces and dashes
 * allowed between digits) and the optional pairing port.
 */
package com.pelberio.mika.core.shell

object PairingCode {
    const val LENGTH = 6

    /** The code as six digits, or null when the text is not a pairing code. */
    fun normalize(text: String): String? {
        val digits = text.filter { !it.isWhitespace() && it != '-' }
        return digits.takeIf { it.length == LENGTH && it.all { c -> c in '0'..'9' } }
    }

    /** The port number, or null when the text is not a valid TCP port. */
    fun port(text: String): Int? = text.trim().toIntOrNull()?.takeIf { it in 1..65_535 }
}
