/*
 * The accessibility service Android binds for Mika. It only hands itself to ScreenAccessibility,
 * which reads the screen, performs gestures and hosts overlays for the rest of the app, and
 * forwards every event there; unbinding or destruction withdraws it.
 */
package com.pelberio.mika.a11y

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility

class MikaAccessibilityService : AccessibilityService() {
    private var screen: ScreenAccessibility? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        screen = ScreenAccessibility.attach(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        screen?.onEvent(event)
    }

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        detach()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        detach()
        super.onDestroy()
    }

    private fun detach() {
        screen?.let { ScreenAccessibility.detach(it) }
        screen = null
    }
}
