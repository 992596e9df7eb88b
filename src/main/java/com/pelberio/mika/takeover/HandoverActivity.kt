/*
 * What the user did while holding the screen: how many inputs they made and where they stopped
 * (window title, app and screen, when known). stoppedAt builds that place from what the port can
 * read; HandoverActivityCounter counts the inputs from accessibility events.
 */
package com.pelberio.mika.takeover

import android.view.accessibility.AccessibilityEvent

data class HandoverActivity(val inputCount: Int, val stoppedAt: String?)

/**
 * Where the user stopped: the app name followed by the window title, or by the last screen's
 * short class name when there is no title. Null when nothing is known.
 */
fun stoppedAt(windowTitle: String?, appName: String?, lastActivity: String?): String? {
    val place = windowTitle?.takeIf { it.isNotBlank() } ?: lastActivity?.substringAfterLast('.')
    return listOfNotNull(appName?.takeIf { it.isNotBlank() }, place).joinToString(" · ").ifEmpty { null }
}

/**
 * Counts the user's inputs in [packageName] while it is handed over, and remembers the last
 * screen (activity class) it showed. An event repeated with the same type, time and source is
 * counted once.
 */
class HandoverActivityCounter(val packageName: String) {
    @Volatile var inputCount = 0
        private set
    @Volatile var lastActivity: String? = null
        private set
    private var lastKey: Any? = null

    fun note(e: AccessibilityEvent) =
        onEvent(e.displayId, e.packageName, e.eventType, e.className, e.eventTime, e.windowId to e.source?.hashCode())

    @Synchronized
    fun onEvent(
        displayId: Int,
        packageName: CharSequence?,
        eventType: Int,
        className: CharSequence?,
        eventTime: Long,
        source: Any?,
    ) {
        if (packageName?.toString() != this.packageName) return
        when (eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> className?.let { lastActivity = it.toString() }
            AccessibilityEvent.TYPE_VIEW_CLICKED,
            AccessibilityEvent.TYPE_VIEW_LONG_CLICKED,
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED,
            AccessibilityEvent.TYPE_VIEW_SCROLLED -> {
                val key = listOf(displayId, eventType, eventTime, source)
                if (key == lastKey) return
                lastKey = key
                inputCount++
            }
        }
    }
}
