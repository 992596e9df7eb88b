/*
 * The sandbox section's smaller parts: the size shown at a usage row's end, a workspace row's
 * size and terminal button, and the reset that removes the sandbox runtime and prepares it again.
 */
package com.pelberio.mika.ui

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelberio.mika.cap.sandbox.RuntimePreparer
import com.pelberio.mika.cap.sandbox.SandboxDirs
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.cap.sandbox.WorkspaceUsage
import com.pelberio.mika.cap.sandbox.deleteNoFollow
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaIcons
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun UsageBar(bytes: Long) {
    RowValue(Formatter.formatShortFileSize(LocalContext.current, bytes))
}

/** The workspace's size, then a terminal button while a conversation owns the workspace. */
@Composable
internal fun WorkspaceActions(ws: WorkspaceUsage, onOpenTerminal: (WorkspaceUsage) -> Unit, c: MikaColors) {
    UsageBar(ws.bytes)
    if (ws.conversationId != null) {
        IconButton(onClick = { onOpenTerminal(ws) }) {
            Icon(MikaIcons.terminal, contentDescription = null, Modifier.size(20.dp), tint = c.ink3)
        }
    }
}

/**
 * Stops any preparation, deletes the runtime, scratch and /proc stand-ins (workspaces stay), marks
 * the sandbox not installed and prepares it again; [onDone] runs once preparation has finished.
 */
internal suspend fun resetSandbox(context: Context, onDone: () -> Unit) {
    RuntimePreparer.stop(context)
    val dirs = SandboxDirs(context)
    withContext(Dispatchers.IO) {
        deleteNoFollow(dirs.rootfs)
        deleteNoFollow(File(dirs.root, "tmp"))
        deleteNoFollow(dirs.procStandIns)
    }
    SandboxState.get(context).set(SandboxStatus.NotInstalled)
    RuntimePreparer.ensure(context, true)?.join()
    onDone()
}
