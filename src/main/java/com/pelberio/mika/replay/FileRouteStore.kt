/*
 * Saved task routes: for a goal that a run completed, the ordered tool steps it took, so a later
 * run of the same goal can follow them. Each route is one JSON file under filesDir/routes named
 * by a hash of the normalized goal; saving the same goal again replaces it.
 */
package com.pelberio.mika.replay

import android.content.Context
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.ToolIndex
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class FileRouteStore(private val dir: File) {

    /** Implemented by the application, which holds the one store. */
    interface Owner {
        val routes: FileRouteStore
    }

    @Serializable
    data class Step(val tool: String, val verb: String?, val target: String? = null)

    @Serializable
    data class Route(val goal: String, val savedAt: Long, val steps: List<Step>)

    private val json = Json { ignoreUnknownKeys = true }

    /** Saves the route of [goal] from the tool results in [events]; nothing for a run with none. */
    @Synchronized
    fun save(goal: String, events: List<RunEvent>, tools: ToolIndex) {
        val targets = events.filterIsInstance<RunEvent.Activity>().associate { it.step to it.target }
        val steps = events.filterIsInstance<RunEvent.ToolResult>().filter { it.error == null }
            .map { Step(it.name, tools[it.name]?.verb?.name, targets[it.step]) }
        if (steps.isEmpty()) return
        dir.mkdirs()
        File(dir, key(goal) + ".json").writeText(
            json.encodeToString(Route.serializer(), Route(goal.trim(), System.currentTimeMillis(), steps)),
        )
    }

    /** The saved route of [goal], or null. */
    fun find(goal: String): Route? = File(dir, key(goal) + ".json").takeIf { it.isFile }
        ?.let { runCatching { json.decodeFromString(Route.serializer(), it.readText()) }.getOrNull() }

    fun count(): Int = dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }?.size ?: 0

    @Synchronized
    fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }

    private fun key(goal: String): String =
        MessageDigest.getInstance("SHA-256").digest(goal.trim().lowercase().toByteArray())
            .take(12).joinToString("") { "%02x".format(it) }

    companion object {
        fun create(context: Context): FileRouteStore = FileRouteStore(File(context.filesDir, "routes"))

        /** The application's store. */
        fun shared(context: Context): FileRouteStore = (context.applicationContext as Owner).routes
    }
}
