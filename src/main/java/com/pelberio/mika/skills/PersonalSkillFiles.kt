/*
 * The user's personal skills kept in one JSON file: the saved skills by name, the pending drafts
 * by draft id, and for each skill replaced by an approved draft the version before it, so the
 * replacement can be undone once. Every write rewrites the file through a temp file.
 */
package com.pelberio.mika.skills

import com.pelberio.mika.core.skills.PersonalSkill
import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.core.skills.SkillStatus
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class PersonalSkillFiles(private val file: File) : PersonalSkills {

    @Serializable
    private data class Saved(
        val skills: List<PersonalSkill> = emptyList(),
        val drafts: Map<String, PersonalSkill> = emptyMap(),
        val previous: Map<String, PersonalSkill> = emptyMap(),
    )

    private val json = Json { ignoreUnknownKeys = true }

    /** Whether the last [read] found a file it could not read or decode. */
    private var unreadable = false

    @Synchronized
    private fun read(): Saved =
        if (!file.isFile) Saved().also { unreadable = false } else runCatching { json.decodeFromString(Saved.serializer(), file.readText()) }
            .also { unreadable = it.isFailure }.getOrDefault(Saved())

    @Synchronized
    private fun write(saved: Saved) {
        check(!unreadable) { "Cannot read ${file.path}; leaving it unchanged" }
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(Saved.serializer(), saved))
        if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
    }

    @Synchronized
    private fun change(block: (Saved) -> Saved) = write(block(read()))

    override fun pend(draftId: String, skill: PersonalSkill) =
        change { it.copy(drafts = it.drafts + (draftId to skill.copy(status = SkillStatus.pending))) }

    /** The saved skill [name], or null. */
    fun get(name: String): PersonalSkill? = read().skills.firstOrNull { it.name == name }

    /** Every saved skill. */
    fun all(): List<PersonalSkill> = read().skills

    /** The pending drafts. */
    fun pending(): List<PersonalSkill> = read().drafts.values.toList()

    /** The pending drafts by draft id. */
    fun drafts(): Map<String, PersonalSkill> = read().drafts

    /** Whether [name] has a version an approved draft replaced. */
    fun hasPrevious(name: String): Boolean = name in read().previous

    /** Drops the draft [draftId]; false when there was none. */
    @Synchronized
    fun reject(draftId: String): Boolean {
        val saved = read()
        if (draftId !in saved.drafts) return false
        write(saved.copy(drafts = saved.drafts - draftId))
        return true
    }

    /**
     * Saves draft [draftId] as an active skill with [markdown] (its own text when null), replacing
     * the skill it updates or one of the same name and keeping that one as the previous version.
     */
    @Synchronized
    fun approve(draftId: String, markdown: String? = null): PersonalSkill? {
        val saved = read()
        val draft = saved.drafts[draftId] ?: return null
        val skill = draft.copy(markdown = markdown ?: draft.markdown, status = SkillStatus.active, failures = emptyList())
        val replacedName = draft.updates ?: draft.name
        val old = saved.skills.firstOrNull { it.name == replacedName || it.name == skill.name }
        write(saved.copy(
            skills = saved.skills.filterNot { it.name == replacedName || it.name == skill.name } + skill,
            drafts = saved.drafts - draftId,
            previous = if (old != null) saved.previous + (skill.name to old) else saved.previous,
        ))
        return skill
    }

    /** Saves [skill] directly, replacing one of the same name. */
    fun install(skill: PersonalSkill) =
        change { s -> s.copy(skills = s.skills.filterNot { it.name == skill.name } + skill) }

    /** Replaces skill [name] with [transform] of it; false when there is no such skill. */
    @Synchronized
    fun update(name: String, transform: (PersonalSkill) -> PersonalSkill): Boolean {
        val saved = read()
        if (saved.skills.none { it.name == name }) return false
        write(saved.copy(skills = saved.skills.map { if (it.name == name) transform(it) else it }))
        return true
    }

    /** Puts back the version of [name] an approved draft replaced. */
    @Synchronized
    fun restorePrevious(name: String): Boolean {
        val saved = read()
        val old = saved.previous[name] ?: return false
        write(saved.copy(skills = saved.skills.filterNot { it.name == name } + old, previous = saved.previous - name))
        return true
    }

    /** Deletes the saved skill [name] and any draft with that name. */
    fun remove(name: String) = change { s ->
        s.copy(
            skills = s.skills.filterNot { it.name == name },
            drafts = s.drafts.filterValues { it.name != name },
            previous = s.previous - name,
        )
    }
}
