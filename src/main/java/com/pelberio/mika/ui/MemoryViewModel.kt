/*
 * The state behind the memory page: the memory entries (filtered by the search query), the
 * pending ones, the skills and app-knowledge rows, the switches, the task memories, a message to
 * show and the stage of the two-step clear. Every action writes through the memory runtime's
 * stores on the given scope's IO dispatcher and then rebuilds the state from them.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.knowledge.AppKnowledgeStage
import com.pelberio.mika.core.knowledge.FrontMatter
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.memory.MemoryRejected
import com.pelberio.mika.core.memory.MemorySource
import com.pelberio.mika.core.memory.MemoryStatus
import com.pelberio.mika.core.memory.TaskMemory
import com.pelberio.mika.core.skills.PersonalSkill
import com.pelberio.mika.core.skills.SkillDrafter
import com.pelberio.mika.core.skills.SkillStatus
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.memory.MemoryRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The three segments of the memory page, in the order of their labels. */
enum class Segment { Memories, Skills, Pending }

/** One memory entry as the page shows it. */
data class Row(
    val id: String,
    val kind: MemoryKind,
    val content: String,
    val keywords: List<String>,
    val pinned: Boolean,
    val source: String,
    val replaces: String? = null,
)

/** One personal skill or skill draft; [id] is the draft id for a draft and the name otherwise. */
data class SkillRow(
    val id: String,
    val name: String,
    val display: String,
    val description: String?,
    val markdown: String,
    val imported: Boolean,
    val userCreated: Boolean,
    val suspended: Boolean,
    val trial: Boolean,
    val recent: List<String>,
    val canRestore: Boolean,
    val changedLines: List<String>,
)

/** One learned app-knowledge note. */
data class AppKnowledgeRow(
    val id: String,
    val name: String,
    val stage: AppKnowledgeStage,
    val replaced: Boolean,
    val revision: Boolean,
    val markdown: String,
    val changedLines: List<String>,
)

/**
 * Groups the rows of the skills segment: pending skill drafts, installed personal skills and
 * learned app-knowledge notes, each list built fresh on every reload.
 */
data class SkillsUi(
    val drafts: List<SkillRow> = emptyList(),
    val installed: List<SkillRow> = emptyList(),
    val appKnowledge: List<AppKnowledgeRow> = emptyList(),
)

/**
 * The whole page state in one immutable value; reload replaces the store-derived fields through
 * copy, while segment, query, message and clearStage are set only by the page's own actions and
 * survive reloads.
 */
data class MemoryUi(
    val segment: Segment = Segment.Memories,
    val query: String = "",
    val rows: List<Row> = emptyList(),
    val pending: List<Row> = emptyList(),
    val pendingCount: Int = 0,
    val skills: SkillsUi = SkillsUi(),
    val writeEnabled: Boolean = true,
    val longveilGrant: Boolean = true,
    val memorySafety: Boolean = true,
    val visualMemory: Boolean = false,
    val dreamState: String = "off",
    val message: String? = null,
    val clearStage: Int = 0,
    val brokenNotice: String? = null,
)

/** Builds the view model and its first state; reads files, so call it off the main thread. */
fun loadMemoryViewModel(runtime: MemoryRuntime, scope: CoroutineScope): MemoryViewModel =
    MemoryViewModel(runtime, scope).also { it.reload() }

/**
 * Every public action either changes only local page state (select, dismissMessage, the clear
 * stages) or goes through act, which writes on the IO dispatcher and then calls reload, so the
 * flows always end up matching the stores.
 */
class MemoryViewModel(private val runtime: MemoryRuntime, private val scope: CoroutineScope) {
    /**
     * Starts from the defaults until reload runs; loadMemoryViewModel runs one reload before
     * handing the view model out.
     */
    private val _ui = MutableStateFlow(MemoryUi())
    val ui: StateFlow<MemoryUi> = _ui.asStateFlow()

    /**
     * Kept apart from MemoryUi and replaced wholesale on each reload, in the reverse of the order
     * the task store returns.
     */
    private val _tasks = MutableStateFlow<List<TaskMemory>>(emptyList())
    val tasks: StateFlow<List<TaskMemory>> = _tasks.asStateFlow()

    /**
     * Getters, so each access asks the runtime again instead of keeping a store captured at
     * construction.
     */
    private val store get() = runtime.store()
    private val skills get() = runtime.skills()

    /** Rebuilds the state from the stores. */
    fun reload() {
        // Read once, so every switch in this snapshot comes from the same settings object.
        val settings = runtime.settings()
        val query = _ui.value.query.trim().lowercase()
        // If reading the items throws, the page still builds from an empty list, and the
        // exception's message becomes brokenNotice below.
        val loaded = runCatching { store.items.value }
        val items = loaded.getOrDefault(emptyList())
        fun matches(i: MemoryItem) = query.isEmpty() || i.content.lowercase().contains(query) ||
            i.keywords.any { it.lowercase().contains(query) }
        // Only active items are listed, pinned ones first and then the most recently updated.
        val rows = items.filter { it.status == MemoryStatus.active && matches(it) }
            .sortedWith(compareByDescending<MemoryItem> { it.pinned }.thenByDescending { it.updatedAt }).map(::row)
        // Pending items are kept unfiltered here so pendingCount counts every one of them, while
        // the list shown below is narrowed by the query.
        val pending = items.filter { it.status == MemoryStatus.pending }
        val broken = loaded.exceptionOrNull()?.message
        // A failing task store gives an empty task list instead of stopping the rest of the
        // reload.
        _tasks.value = runCatching { runtime.tasks().all().reversed() }.getOrDefault(emptyList())
        _ui.update {
            it.copy(
                rows = rows,
                pending = pending.filter(::matches).map(::row),
                pendingCount = pending.size,
                skills = skillsUi(),
                writeEnabled = settings.writeEnabled,
                longveilGrant = settings.switches.value.useMemory,
                memorySafety = settings.memorySafety,
                visualMemory = settings.visualMemory,
                dreamState = settings.dreamState,
                brokenNotice = broken,
            )
        }
    }

    /**
     * Source text: a non-blank quote wrapped in curly quotes, otherwise the source's kind; for
     * example the quote "buy milk" shows as “buy milk”, a blank quote with kind "chat" shows as
     * chat, and no source at all gives an empty string.
     */
    private fun row(i: MemoryItem) = Row(
        id = i.id, kind = i.kind, content = i.content, keywords = i.keywords, pinned = i.pinned,
        source = i.source?.quote?.takeIf { it.isNotBlank() }?.let { "“$it”" } ?: i.source?.kind.orEmpty(),
    )

    private fun skillsUi(): SkillsUi {
        val saved = skills.all()
        // A draft is compared with the saved skill it updates, or with the saved skill of the same
        // name, so its changed lines show the edit; a draft with no saved counterpart has none.
        val drafts = skills.drafts().map { (id, s) ->
            skillRow(id, s, changed(saved.firstOrNull { it.name == (s.updates ?: s.name) }?.markdown, s.markdown))
        }
        val installed = saved.map { skillRow(it.name, it, emptyList()) }
        // Only draft notes carry changed lines against their previous text; revision marks a note
        // that revises another one.
        val app = runtime.appKnowledge().notes().map { (key, n) ->
            AppKnowledgeRow(key, n.name, n.stage, n.replaced, n.revises != null, n.text,
                if (n.stage == AppKnowledgeStage.Draft) changed(n.previous, n.text) else emptyList())
        }
        return SkillsUi(drafts, installed, app)
    }

    /**
     * Title and description come from the skill's front matter, falling back to its name; trial
     * holds only while the skill has no failures and the front matter's trial value is the string
     * "true".
     */
    private fun skillRow(id: String, s: PersonalSkill, changedLines: List<String>): SkillRow {
        val head = FrontMatter.parse(s.markdown).first
        return SkillRow(
            id = id, name = s.name, display = (head["title"] as? String) ?: s.name,
            description = head["description"] as? String, markdown = s.markdown,
            imported = s.source == "imported", userCreated = s.source == "user" || s.source == "demonstrated",
            suspended = s.status == SkillStatus.suspended, trial = s.failures.isEmpty() && head["trial"] == "true",
            recent = s.failures.takeLast(2), canRestore = skills.hasPrevious(s.name), changedLines = changedLines,
        )
    }

    /** The lines only in [new] (+) and only in [old] (-); none without an old text. */
    private fun changed(old: String?, new: String): List<String> {
        // The comparison is by sets of lines, so reordered or repeated lines count as unchanged:
        // old "a\nb" and new "b\nc" give ["+ c", "- a"], the added lines in new's order first.
        if (old == null) return emptyList()
        val a = old.lines().toSet()
        val b = new.lines().toSet()
        return b.filter { it.isNotBlank() && it !in a }.map { "+ $it" } + a.filter { it.isNotBlank() && it !in b }.map { "- $it" }
    }

    /** Runs [block] on IO, shows a failure as the message, then reloads. */
    private fun act(block: () -> Unit) {
        // The scope is the caller's, so the write and the reload outlive this call, and both run
        // off the main thread.
        scope.launch(Dispatchers.IO) {
            // Known rejection codes map to translated texts; an unknown code is shown as it
            // stands, then the exception's own message, and only then the generic failure text.
            runCatching(block).onFailure { e ->
                val text = when ((e as? MemoryRejected)?.code) {
                    "sensitive" -> tr(R.string.memory_rejected_sensitive)
                    "too_long" -> tr(R.string.memory_rejected_too_long)
                    "not_found" -> tr(R.string.memory_rejected_not_found)
                    "unavailable" -> tr(R.string.memory_rejected_unavailable)
                    "duplicate_id" -> tr(R.string.memory_rejected_duplicate_id)
                    else -> (e as? MemoryRejected)?.code ?: e.message ?: tr(R.string.op_failed)
                }
                _ui.update { it.copy(message = text) }
            }
            // Runs whether the block failed or not, so a partly applied write still shows up on
            // the page.
            reload()
        }
    }

    /**
     * The source recorded with a user's own add or edit, built from the entered text and the
     * store's clock.
     */
    private fun userSource(text: String) = MemorySource("user_edit", text, null, store.clock())

    /**
     * The query is set at once so the field echoes it, and the empty act only triggers a reload on
     * IO, which does the filtering.
     */
    fun search(query: String) { _ui.update { it.copy(query = query) }; act { } }
    fun select(segment: Segment) = _ui.update { it.copy(segment = segment) }
    fun dismissMessage() = _ui.update { it.copy(message = null) }

    /**
     * Store results are unwrapped with getOrThrow so a failure reaches act and is shown as the
     * message.
     */
    fun add(kind: MemoryKind, content: String, keywords: List<String>) =
        act { store.add(kind, content, keywords, userSource(content)).getOrThrow() }
    fun edit(id: String, content: String, keywords: List<String>) =
        act { store.update(id, content, keywords, userSource(content)).getOrThrow() }
    fun setPinned(id: String, pinned: Boolean) = act { store.setPinned(id, pinned).getOrThrow() }
    fun delete(id: String) = act { store.forget(id).getOrThrow() }
    fun approvePending(id: String) = act { store.approve(id) }
    fun deleteTask(id: String) = act { runtime.tasks().remove(id) }

    fun setWriteEnabled(on: Boolean) = act { runtime.settings().setWriteEnabled(on) }
    /**
     * Stored as the use-memory switch; reload reads it back into longveilGrant.
     */
    fun setLongveilGrant(on: Boolean) = act { runtime.settings().setUseMemory(on) }
    fun setMemorySafety(on: Boolean) = act { runtime.settings().setMemorySafety(on) }
    fun setVisualMemory(on: Boolean) = act { runtime.settings().setVisualMemory(on) }

    /** Turns the overnight review on or off. */
    fun openDream() = act {
        // Reads the current state fresh from settings: "off" becomes "on" and any other value
        // becomes "off".
        runtime.settings().setDreamState(if (runtime.settings().dreamState == "off") "on" else "off")
    }

    /** The two-step clear: the first confirm asks again, the second deletes all memories and tasks. */
    fun startClear() = _ui.update { it.copy(clearStage = 1) }
    /**
     * Stage 0 means no clear is in progress.
     */
    fun cancelClear() = _ui.update { it.copy(clearStage = 0) }
    /**
     * The first confirm at any stage below 2 only moves to stage 2; the next confirm resets the
     * stage and then deletes.
     */
    fun confirmClear() {
        if (_ui.value.clearStage < 2) { _ui.update { it.copy(clearStage = 2) }; return }
        _ui.update { it.copy(clearStage = 0) }
        act {
            // If clearing the memories fails, getOrThrow stops the block, so the tasks are kept
            // and the failure becomes the message.
            store.clear().getOrThrow()
            runtime.tasks().all().forEach { runtime.tasks().remove(it.id) }
        }
    }

    /**
     * A non-null markdown passes the user's edited text along with the draft id.
     */
    fun approveSkill(draftId: String, markdown: String? = null) = act { skills.approve(draftId, markdown) }
    fun rejectSkill(draftId: String) = act { skills.reject(draftId) }
    fun deleteSkill(name: String) = act { skills.remove(name) }
    fun suspendSkill(name: String) = act { skills.update(name) { it.copy(status = SkillStatus.suspended) } }
    /**
     * Lifting a suspension also empties the failure list, so the skill's trial flag can hold
     * again.
     */
    fun restoreSkill(name: String) =
        act { skills.update(name) { it.copy(status = it.restoredStatus(), failures = emptyList()) } }
    fun restorePreviousSkill(name: String) = act { skills.restorePrevious(name) }
    fun approveAppDraft(key: String) = act { runtime.appKnowledge().approve(key) }
    fun rejectAppDraft(key: String) = act { runtime.appKnowledge().archive(key) }

    /** Installs one pasted SKILL.md; the problem found, or null once saved. */
    fun importSkill(markdown: String): String? {
        // Any surrounding fence is removed before validation and parsing.
        val md = SkillDrafter.stripFence(markdown)
        // Validation is given no known tools or scripts, so unknown-tool and unknown-script
        // problems are dropped here; every other problem is returned to the caller.
        val problem = SkillDrafter.validate(md, emptySet(), "", emptySet())
            ?.takeUnless { it.startsWith("unknown_tool:") || it.startsWith("unknown_script:") }
        if (problem != null) return problem
        // The name comes from the front matter of the validated text.
        val name = FrontMatter.parse(md).first["name"] as String
        // The install runs later on IO, so this call returns null before the skill is saved; a
        // failed install shows up as the message instead.
        act {
            skills.install(PersonalSkill(name, md, SkillStatus.active, null, null, System.currentTimeMillis(), emptyList(), "imported"))
        }
        return null
    }
}
