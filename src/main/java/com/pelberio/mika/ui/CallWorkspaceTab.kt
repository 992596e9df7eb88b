/*
 * Lists the call workspace's tabs in order, each tied to the string resource for its label.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R

internal enum class CallWorkspaceTab(val label: Int) {
    Receive(R.string.calls_nav_receive),
    Task(R.string.calls_nav_task),
    History(R.string.calls_tab_history),
    Settings(R.string.calls_tab_settings),
}
