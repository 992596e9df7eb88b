/*
 * The sandbox page's text: the network switch and its explanation, the reset row's subtitle, the
 * usage group's rows and notes, and each workspace's title and clear confirmation.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.cap.sandbox.SandboxUsage
import com.pelberio.mika.cap.sandbox.WorkspaceUsage
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.i18n.tr

object SandboxCopy {
    const val NETWORK_TITLE = "Network access"
    const val NETWORK_SUBTITLE = "Let commands in the sandbox reach the internet"
    const val NETWORK_EXPLAIN = "With network on, code Mika runs can download files and send data out."
    val ISOLATION_UNAVAILABLE: String get() = tr(R.string.sandbox_isolation_unavailable)
    const val USAGE_TITLE = "Storage"
    const val CLEAR_ALL = "Clear all idle workspaces"
    const val USAGE_NOTE = "Workspaces hold the files each chat's commands made. Workspaces in use can't be cleared."

    fun resetSubtitle(status: SandboxStatus): String = when (status) {
        is SandboxStatus.Ready -> tr(R.string.sandbox_ready)
        is SandboxStatus.Installing -> tr(R.string.sandbox_preparing)
        is SandboxStatus.Broken -> status.reason
        is SandboxStatus.Unsupported -> status.reason
        SandboxStatus.NotInstalled -> tr(R.string.sandbox_not_prepared)
    }

    /** The runtime, skills and scratch sizes, then the workspaces' total. */
    fun usageRows(usage: SandboxUsage): List<Pair<String, Long>> = listOf(
        "Runtime" to usage.runtimeBytes + usage.tmpBytes,
        "Skills" to usage.skillsBytes,
        "Workspaces" to usage.workspaceBytes,
    )

    fun workspaceTitle(ws: WorkspaceUsage): String = ws.title?.takeIf { it.isNotBlank() } ?: ws.workspace

    fun clearBody(ws: WorkspaceUsage): String = "All files in \u201c${workspaceTitle(ws)}\u201d will be deleted."
}
