/*
 * The personal skill store as the agent and the teaching flow see it, plus the text helpers that
 * edit single front-matter fields of a skill markdown without touching its body.
 */
package com.pelberio.mika.core.skills

/**
 * Store of the user's skills; drafts wait under their draft id until approved or rejected.
 */
interface PersonalSkills {
    /** Keeps [skill] as the pending draft [draftId]. */
    fun pend(draftId: String, skill: PersonalSkill)

    companion object {
        /** [md] with its front-matter name set to [name]. */
        fun withName(md: String, name: String): String = withField(md, "name", name)

        /** [md] with the front-matter line of [key] set to [value], added at the end when missing. */
        fun withField(md: String, key: String, value: String): String {
            val (lines, end) = header(md) ?: return "---\n$key: $value\n---\n$md"
            val at = (1 until end).firstOrNull { isKey(lines[it], key) }
            if (at != null) lines[at] = "$key: $value" else lines.add(end, "$key: $value")
            return lines.joinToString("\n")
        }

        /** [md] without the front-matter line of [key]. */
        fun withoutField(md: String, key: String): String {
            val (lines, end) = header(md) ?: return md
            val at = (1 until end).firstOrNull { isKey(lines[it], key) } ?: return md
            lines.removeAt(at)
            return lines.joinToString("\n")
        }

        private fun isKey(line: String, key: String) =
            line.startsWith("$key:") || line.startsWith("$key :")

        /** The lines of [md] and the index of the closing ---, or null without a header. */
        private fun header(md: String): Pair<MutableList<String>, Int>? {
            val lines = md.replace("\r\n", "\n").split('\n').toMutableList()
            if (lines.firstOrNull()?.trim() != "---") return null
            val end = (1 until lines.size).firstOrNull { lines[it].trim() == "---" } ?: return null
            return lines to end
        }
    }
}
