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
    val NETWORK_TITLE: String get() = tr(R.string.sandbox_network_title)
    val NETWORK_SUBTITLE: String get() = tr(R.string.sandbox_network_subtitle)
    val NETWORK_EXPLAIN: String get() = tr(R.string.sandbox_network_explain)
    val ISOLATION_UNAVAILABLE: String get() = tr(R.string.sandbox_isolation_unavailable)
    val USAGE_TITLE: String get() = tr(R.string.sandbox_usage_title)
    val CLEAR_ALL: String get() = tr(R.string.sandbox_clear_all_idle)
    val USAGE_NOTE: String get() = tr(R.string.sandbox_usage_note)

    fun resetSubtitle(status: SandboxStatus): String = when (status) {
        is SandboxStatus.Ready -> tr(R.string.sandbox_ready)
        is SandboxStatus.Installing -> tr(R.string.sandbox_preparing)
        is SandboxStatus.Broken -> status.reason
        is SandboxStatus.Unsupported -> status.reason
        SandboxStatus.NotInstalled -> tr(R.string.sandbox_not_prepared)
    }

    /** The runtime, skills and scratch sizes, then the workspaces' total. */
    fun usageRows(usage: SandboxUsage): List<Pair<String, Long>> = listOf(
        tr(R.string.sandbox_usage_runtime) to usage.runtimeBytes + usage.tmpBytes,
        tr(R.string.sandbox_usage_skills) to usage.skillsBytes,
        tr(R.string.sandbox_usage_workspaces) to usage.workspaceBytes,
    )

    fun workspaceTitle(ws: WorkspaceUsage): String = ws.title?.takeIf { it.isNotBlank() } ?: ws.workspace

    fun clearBody(ws: WorkspaceUsage): String = "All files in \u201c${workspaceTitle(ws)}\u201d will be deleted."
}
