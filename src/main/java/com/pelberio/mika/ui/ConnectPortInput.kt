/*
 * Parses the port the user types when Mika could not reach wireless debugging by itself: the
 * number shown after the colon under "IP address & port", with surrounding spaces allowed.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.shell.PairingCode

object ConnectPortInput {
    /** The TCP port, or null when the text is not one. */
    fun parse(text: String): Int? = PairingCode.port(text.substringAfterLast(':'))
}
