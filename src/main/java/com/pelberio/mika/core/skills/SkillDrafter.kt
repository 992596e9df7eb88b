/*
 * Drafts personal skills with a chat model, and checks any candidate skill markdown before it may
 * be kept. validate returns the first problem found, or null for a usable skill: it needs a
 * header with a kebab-case name and a description, a non-empty body of bounded size, no secrets,
 * and every backticked tool or script it names must exist.
 */
package com.pelberio.mika.core.skills

import com.pelberio.mika.core.knowledge.FrontMatter
import com.pelberio.mika.core.memory.SensitiveFilter
import com.pelberio.mika.core.model.ChatModel

/**
 * Skill drafting with [model].
 */
class SkillDrafter(private val model: ChatModel) {

    companion object {
        private const val MAX_LENGTH = 8_000
        private val NAME = Regex("[a-z0-9]+(?:-[a-z0-9]+)*")
        private val TOOL = Regex("[a-z][a-z0-9]*(?:_[a-z0-9]+)+")
        private val SCRIPT = Regex("[\\w.-]+/[\\w.-]+")
        private val TICKED = Regex("`([^`\\n]+)`")

        /** [text] without a surrounding ``` fence, trimmed. */
        fun stripFence(text: String): String {
            val t = text.trim()
            if (!t.startsWith("```")) return t
            val body = t.substringAfter('\n', "")
            return body.trimEnd().removeSuffix("```").trim()
        }

        /**
         * The problem with [md], or null when it is a valid skill. Tool names must be in
         * [toolNames] or equal [scriptTool]; script references must be in [runnableScripts].
         */
        fun validate(md: String, toolNames: Set<String>, scriptTool: String, runnableScripts: Set<String>): String? {
            if (md.length > MAX_LENGTH) return "too_long"
            val (head, body) = FrontMatter.parse(md)
            val name = head["name"] as? String ?: return "no_name"
            if (name.length > 64 || !NAME.matches(name)) return "bad_name"
            if ((head["description"] as? String).isNullOrBlank()) return "no_description"
            if (body.isBlank()) return "empty_body"
            if (SensitiveFilter.hit(md) != null) return "sensitive"
            for (m in TICKED.findAll(body)) {
                val token = m.groupValues[1].trim()
                if (TOOL.matches(token) && token != scriptTool && token !in toolNames) return "unknown_tool:$token"
                if (SCRIPT.matches(token) && token !in runnableScripts) return "unknown_script:$token"
            }
            return null
        }
    }
}
