/*
 * The phone screen of a run, connected only when a tool first touches it: connect brings up the
 * helper, accessibility and agent display; acquired tells whether that has happened. A connect
 * that yields no screen fails the call with PhoneUnavailable. Every read and action goes to the
 * connected screen.
 */
package com.pelberio.mika.cap.phone.a11y

import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.InstalledApp
import com.pelberio.mika.core.uistate.ScreenKey
import com.pelberio.mika.core.uistate.ScreenPeek
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.core.uistate.ScrollDirection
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

    override suspend fun tap(ref: String): ActionResult = get().tap(ref)

    override suspend fun tapAt(x: Int, y: Int): ActionResult = get().tapAt(x, y)

    override suspend fun typeText(ref: String?, text: String): ActionResult = get().typeText(ref, text)

    override suspend fun scroll(direction: ScrollDirection, ref: String?): ActionResult = get().scroll(direction, ref)

    override suspend fun swipe(fromX: Int, fromY: Int, toX: Int, toY: Int, durationMs: Long): ActionResult =
        get().swipe(fromX, fromY, toX, toY, durationMs)

    override suspend fun back(): ActionResult = get().back()

    override suspend fun pressKey(key: ScreenKey): ActionResult = get().pressKey(key)

    override suspend fun listApps(): List<InstalledApp> = get().listApps()

    override suspend fun launchApp(packageName: String): ActionResult = get().launchApp(packageName)
}
