/*
 * The main activity's back stack of routes. The bottom entry is the root (the chat, the personal
 * agent or an onboarding page); pages are pushed over it and popped by back. A page opened from the
 * chat drawer is marked, so that going back from it to the root asks the chat to reopen the
 * drawer. reset returns to the start route and counts a reset the chat has not handled yet. The
 * stack survives configuration changes and process death through rememberNavStack's saver.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

@Stable
class NavStack(private val start: Route) {
    private class Entry(val route: Route, val fromDrawer: Boolean)

    private val entries = mutableStateListOf(Entry(start, false))

    /** The route on top, the one drawn. */
    val current: Route get() = entries.last().route

    /** Whether back has an entry to return to. */
    val canGoBack: Boolean get() = entries.size > 1

    /** Set when back returned to the root from a page opened from the drawer. */
    var reopenDrawer by mutableStateOf(false)
        private set

    /** Resets not yet handled by the chat; it closes its drawer and then calls [resetHandled]. */
    var resetSerial by mutableIntStateOf(0)
        private set

    /** Puts [route] on top, unless it is already there. */
    fun push(route: Route) {
        if (current != route) entries.add(Entry(route, false))
    }

    /** Like [push], and back from this page reopens the drawer. */
    fun pushFromDrawer(route: Route) {
        if (current != route) entries.add(Entry(route, true))
    }

    /** Makes [route] the only entry, the new root. */
    fun show(route: Route) {
        entries.clear()
        entries.add(Entry(route, false))
        reopenDrawer = false
    }

    /** Pops the top entry; at the root it does nothing. */
    fun back() {
        if (!canGoBack) return
        val popped = entries.removeAt(entries.lastIndex)
        if (popped.fromDrawer && entries.size == 1) reopenDrawer = true
    }

    /** Back to the start route alone. */
    fun reset() {
        show(start)
        resetSerial += 1
    }

    fun drawerReopened() {
        reopenDrawer = false
    }

    fun resetHandled() {
        resetSerial = 0
    }

    internal companion object {
        /** Saves the start route, then each entry's route name, marked "*" when opened from the drawer. */
        fun saver(): Saver<NavStack, List<String>> = Saver(
            save = { nav -> listOf(nav.start.name) + nav.entries.map { it.route.name + if (it.fromDrawer) "*" else "" } },
            restore = { saved ->
                NavStack(Route.valueOf(saved.first())).apply {
                    val restored = saved.drop(1).mapNotNull { name ->
                        val route = Route.entries.firstOrNull { it.name == name.removeSuffix("*") }
                        route?.let { Entry(it, name.endsWith("*")) }
                    }
                    if (restored.isNotEmpty()) {
                        entries.clear()
                        entries.addAll(restored)
                    }
                }
            },
        )
    }
}

/** A [NavStack] starting at [start], kept across recreation. */
@Composable
fun rememberNavStack(start: Route): NavStack =
    rememberSaveable(saver = NavStack.saver()) { NavStack(start) }
