/*
 * Decides when the app coming into view should ask for background standby again: once per
 * visible period, on the first eligible emission. Leaving the view re-arms it.
 */
package com.pelberio.mika.calls

internal class CallStandbyResumeGate {
    private var taken = false

    fun take(visible: Boolean, eligible: Boolean): Boolean {
        if (!visible) {
            taken = false
            return false
        }
        if (taken || !eligible) return false
        taken = true
        return true
    }
}
