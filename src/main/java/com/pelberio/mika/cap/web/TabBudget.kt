/*
 * The app-wide budget of open web tabs. Every WebView that runs a page for Mika (a run's tab, a
 * kept page) holds one slot under a holder name until it releases it; when all slots are taken a
 * new tab is refused, so background pages cannot pile up and exhaust memory.
 */
package com.pelberio.mika.cap.web

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 标签页预算。 */
class TabBudget(val max: Int = 4) {
    private val _holders = MutableStateFlow<Set<String>>(emptySet())

    /** Who holds a tab now. */
    val holders: StateFlow<Set<String>> = _holders.asStateFlow()

    /** Takes a slot for [holder]; true when it has one (again) afterwards. */
    @Synchronized
    fun acquire(holder: String): Boolean {
        val now = _holders.value
        if (holder in now) return true
        if (now.size >= max) return false
        _holders.value = now + holder
        return true
    }

    /** Gives [holder]'s slot back; nothing happens when it holds none. */
    @Synchronized
    fun release(holder: String) {
        _holders.value = _holders.value - holder
    }
}
