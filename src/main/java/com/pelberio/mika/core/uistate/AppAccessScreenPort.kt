/*
 * A screen guarded by the user's app access rules: before the screen is read or captured, the app
 * on top is checked, and a screen of an app the rules do not let go to the model fails with
 * AppAccessDenied instead of being read.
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
}
