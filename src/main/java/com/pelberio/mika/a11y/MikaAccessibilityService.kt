/*
 * The accessibility service Android binds for Mika. It only hands itself to ScreenAccessibility,
 * which reads the screen, performs gestures and hosts overlays for the rest of the app, and
 * forwards every event there; unbinding or destruction withdraws it.
 */
package com.pelberio.mika.a11y

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Build
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import com.pelberio.mika.MikaApp
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.teach.TeachEvents

class MikaAccessibilityService : AccessibilityService() {
    private var screen: ScreenAccessibility? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        screen = ScreenAccessibility.attach(this)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        screen?.onEvent(event)
        // A demonstration being recorded learns from the same events.
        val app = application as? MikaApp
        if (app?.teachReady == true && app.teach.wantsEvents()) {
            TeachEvents.capture(event, if (Build.VERSION.SDK_INT >= 33) event.displayId else Display.DEFAULT_DISPLAY)?.let(app.teach::offer)
        }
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
