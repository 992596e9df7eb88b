/*
 * Both calls suspend, so the port is applied only after reconnect() returns, and an exception from
 * reconnect skips connectWithPort entirely.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.cap.phone.PhoneServices

// Connect Mika through a specific port: reconnect the shared shell, then apply the explicit port.
internal suspend fun connectPort(phone: PhoneServices, port: Int) {
    // Sever a stale live session first, then apply the port.
    phone.sharedShell.reconnect()
    phone.shellManager.connectWithPort(port)
}
