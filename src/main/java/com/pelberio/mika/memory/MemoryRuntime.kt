/*
 * The app's memory runtime: it owns the memory, skill, task-memory, profile and app-knowledge
 * stores under filesDir (each made on first use), the memory switches, the notes the latest runs
 * left for the chat, and the request to open the memory page. Learning work runs on its own
 * scope, which outlives the task service.
 */
package com.pelberio.mika.memory

import android.app.Application
import android.content.Context
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryStore
import com.pelberio.mika.core.memory.ProfileStore
import com.pelberio.mika.core.memory.TaskMemoryStore
import com.pelberio.mika.replay.FileRouteStore
import com.pelberio.mika.skills.PersonalSkillFiles
import com.pelberio.mika.ui.MemoryViewModel
import com.pelberio.mika.ui.loadMemoryViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MemoryRuntime(private val app: Application) {

    /** Implemented by the application, which holds the one runtime. */
    interface Owner {
        val memory: MemoryRuntime
    }

    /** Scope for learning and summaries after runs. */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val dir: File get() = app.filesDir
    private val store by lazy { MemoryStore(File(dir, "memory-v1.json")) }
    private val skills by lazy { PersonalSkillFiles(File(dir, "skills-v1.json")) }
    private val taskMemory by lazy { TaskMemoryStore(File(dir, "task-memory-v1.json")) }
    private val profile by lazy { ProfileStore(File(dir, "profile-v1.json")) }
    private val appKnowledge by lazy { AppKnowledgeFiles(File(dir, "app-knowledge-v1.json")) }
    private val settings by lazy { MemorySettings(app) }

    fun store(): MemoryStore = store
    fun skills(): PersonalSkillFiles = skills
    fun taskMemory(): TaskMemoryStore = taskMemory
    fun tasks(): TaskMemoryStore = taskMemory
    fun profile(): ProfileStore = profile
    fun appKnowledge(): AppKnowledgeFiles = appKnowledge
    fun settings(): MemorySettings = settings
    fun routes(): FileRouteStore = FileRouteStore.shared(app)

    /** The memory entries, for the chat's notes. */
    fun items(): StateFlow<List<MemoryItem>> = store.items

    private val _notes = MutableStateFlow<Map<String, RunNotes>>(emptyMap())
    /** The latest notes of each run by run id. */
    val notes: StateFlow<Map<String, RunNotes>> = _notes.asStateFlow()

    fun publish(notes: RunNotes) = _notes.update { it + (notes.runId to notes) }

    private val _openRequest = MutableStateFlow<MemoryOpen?>(null)
    val openRequest: StateFlow<MemoryOpen?> = _openRequest.asStateFlow()

    /** Asks the UI to open the memory page; null clears the request. */
    fun requestOpen(request: MemoryOpen?) { _openRequest.value = request }

    /** Builds the memory page's view model; reads files, so call it off the main thread. */
    fun load(scope: CoroutineScope, context: Context): MemoryViewModel = loadMemoryViewModel(this, scope)

    companion object {
        fun of(context: Context): MemoryRuntime = (context.applicationContext as Owner).memory
    }
}
