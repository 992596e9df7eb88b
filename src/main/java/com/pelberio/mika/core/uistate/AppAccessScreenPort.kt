/*
 * A screen guarded by the user's app access rules: before the screen is read or captured, the app
 * on top is checked, and a screen of an app the rules do not let go to the model fails with
 * AppAccessDenied instead of being read. Actions on the app on top are checked the same way;
 * going back, listing apps and launching one (the screen refuses blocked apps itself) pass through.
 */
package com.pelberio.mika.core.uistate

import com.pelberio.mika.core.access.AppAccessDenied
import com.pelberio.mika.core.access.AppAccessState

class AppAccessScreenPort(
    private val screen: ScreenPort,
    private val access: () -> AppAccessState,
    /** The package on top of the screen now, or null when it cannot be told. */
    private val topPackage: suspend () -> String?,
) : ScreenPort {
    /** Throws AppAccessDenied unless the app on top may be shown to the model. */
    suspend fun checkAppAccess() {
        val rules = access()
        if (!rules.available) throw AppAccessDenied("app_access_unavailable")
        val pkg = topPackage() ?: return
        if (pkg in rules.blocked) throw AppAccessDenied("app_blocked", pkg)
        if (screen.isProtected()) throw AppAccessDenied("app_access_protected", pkg)
    }

    override suspend fun snapshot(): UiSnapshot {
        checkAppAccess()
        return screen.snapshot()
    }

    override suspend fun screenshotPng(): ByteArray? {
        checkAppAccess()
        return screen.screenshotPng()
    }

    override suspend fun isProtected(): Boolean = screen.isProtected()

    override fun peek(): ScreenPeek = screen.peek()

    override suspend fun tap(ref: String): ActionResult {
        checkAppAccess()
        return screen.tap(ref)
    }

    override suspend fun tapAt(x: Int, y: Int): ActionResult {
        checkAppAccess()
        return screen.tapAt(x, y)
    }

    override suspend fun typeText(ref: String?, text: String): ActionResult {
        checkAppAccess()
        return screen.typeText(ref, text)
    }

    override suspend fun scroll(direction: ScrollDirection, ref: String?): ActionResult {
        checkAppAccess()
        return screen.scroll(direction, ref)
    }

    override suspend fun swipe(fromX: Int, fromY: Int, toX: Int, toY: Int, durationMs: Long): ActionResult {
        checkAppAccess()
        return screen.swipe(fromX, fromY, toX, toY, durationMs)
    }

    override suspend fun back(): ActionResult = screen.back()

    override suspend fun pressKey(key: ScreenKey): ActionResult {
        checkAppAccess()
        return screen.pressKey(key)
    }

    override suspend fun listApps(): List<InstalledApp> = screen.listApps()

    override suspend fun launchApp(packageName: String): ActionResult = screen.launchApp(packageName)
}
