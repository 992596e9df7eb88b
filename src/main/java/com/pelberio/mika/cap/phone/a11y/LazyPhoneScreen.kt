/*
 * The phone screen of a run, connected only when a tool first touches it: connect brings up the
 * helper, accessibility and agent display; acquired tells whether that has happened. A connect
 * that yields no screen fails the call with PhoneUnavailable.
 */
package com.pelberio.mika.cap.phone.a11y

import com.pelberio.mika.core.uistate.ScreenPeek
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.core.uistate.UiSnapshot
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LazyPhoneScreen(private val connect: suspend () -> ScreenPort?) : ScreenPort {
    private val lock = Mutex()

    @Volatile
    private var screen: ScreenPort? = null

    val acquired: Boolean get() = screen != null

    private suspend fun get(): ScreenPort = screen ?: lock.withLock {
        screen ?: (connect() ?: throw PhoneUnavailable("phone screen unavailable")).also { screen = it }
    }

    override suspend fun snapshot(): UiSnapshot = get().snapshot()

    override suspend fun screenshotPng(): ByteArray? = get().screenshotPng()

    override suspend fun isProtected(): Boolean = get().isProtected()

    override fun peek(): ScreenPeek = screen?.peek() ?: ScreenPeek(captureError = null)
}
