/*
 * Remembers, in a JSON file under filesDir, the shared things a run holds while it works: the apps
 * it muted and the clipboard it replaced. A run that ends gives them back itself and is forgotten;
 * recover(), called once at startup, gives back what runs of an earlier process still held when
 * the process died: their apps get their sound back through the helper shell, and a clipboard
 * still held gets its original text back.
 */
package com.pelberio.mika.task

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.pelberio.mika.cap.phone.shell.SharedShell
import com.pelberio.mika.shell.IMikaShell
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class TaskRecovery(context: Context, private val sharedShell: SharedShell) {
    /** Implemented by the application, which holds the one instance. */
    interface Owner {
        val taskRecovery: TaskRecovery
    }

    @Serializable
    private data class Held(
        /** Run key to the apps it muted ("pkg" or "pkg@user"). */
        val muted: Map<String, Set<String>> = emptyMap(),
        val clipHeld: Boolean = false,
        val originalClip: String? = null,
        val ourClip: String? = null,
    )

    private val app = context.applicationContext
    private val file = File(app.filesDir, "task-recovery.json")
    private val json = Json { ignoreUnknownKeys = true }

    /** What the runs of this process hold now. */
    private var held = Held()

    /** What an earlier process left behind, read once; recover() gives it back. */
    private val leftover: Held? = runCatching { json.decodeFromString(Held.serializer(), file.readText()) }.getOrNull()

    fun beginRun(shell: IMikaShell, key: String) = update { it.copy(muted = it.muted + (key to it.muted[key].orEmpty())) }

    /** The audio mute of run [key]; the apps it mutes are remembered under the key. */
    fun audioMute(shell: IMikaShell, key: String): AudioMute =
        AudioMute(shell) { muted -> update { it.copy(muted = it.muted + (key to muted)) } }

    fun markClipHeld(held: Boolean) = update { if (held) it.copy(clipHeld = true) else it.copy(clipHeld = false, originalClip = null, ourClip = null) }

    fun saveClip(original: String, ours: String) = update { it.copy(originalClip = original, ourClip = ours) }

    fun endRun(key: String) = update { it.copy(muted = it.muted - key) }

    /** Gives back what an earlier process left held, then forgets it. */
    suspend fun recover() {
        val left = leftover ?: return
        val apps = left.muted.values.flatten().toSet()
        if (apps.isNotEmpty()) {
            val binding = sharedShell.acquire()
            val shell = withTimeoutOrNull(SHELL_WAIT_MS) { binding.awaitShell() }
            if (shell != null) withContext(Dispatchers.IO) {
                for (e in apps) {
                    val (pkg, user) = AudioMute.parse(e)
                    runCatching { shell.exec(AudioMute.command(pkg, user, "default")) }
                }
            }
        }
        val original = left.originalClip
        if (left.clipHeld && original != null) withContext(Dispatchers.Main) {
            runCatching {
                val cm = app.getSystemService(ClipboardManager::class.java)
                val now = cm?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(app)?.toString()
                if (left.ourClip == null || now == null || now == left.ourClip) cm?.setPrimaryClip(ClipData.newPlainText("", original))
            }
        }
        update { it }
    }

    @Synchronized
    private fun update(change: (Held) -> Held) {
        held = change(held)
        runCatching {
            val tmp = File(file.path + ".tmp")
            tmp.writeText(json.encodeToString(Held.serializer(), held))
            tmp.renameTo(file)
        }
    }

    companion object {
        private const val SHELL_WAIT_MS = 15_000L

        fun of(context: Context): TaskRecovery = (context.applicationContext as Owner).taskRecovery
    }
}
