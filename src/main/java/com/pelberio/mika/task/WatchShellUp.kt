/*
 * Suspends while the shell flow emits, mapping each shell value to present or absent and writing
 * that into the shared state flow.
 */
package com.pelberio.mika.task

import com.pelberio.mika.cap.phone.shell.ShellBinding

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/** Keep [shellUp] in sync with whether [conn] currently has a shell (live). */
internal suspend fun watchShellUp(conn: ShellBinding, shellUp: MutableStateFlow<Boolean>) {
    conn.shell.map { it != null }.collect { shellUp.value = it }
}
