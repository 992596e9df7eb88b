/*
 * Lets the agent update or delete one stored memory, but only after a chain of checks passes in a
 * fixed order. First, the quote must come from a current user message. Next, the quote must
 * contain a request verb, and no matching message may contain a negation of that verb. Then the id
 * must be one of the candidates from an earlier memory_search in the same context, and with
 * several candidates the id must be named in the quote. Only then does the store change, and its
 * rejection codes become tool failures.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.memory.Change
import com.pelberio.mika.core.memory.MemoryRejected
import com.pelberio.mika.core.memory.MemorySource
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Updates or deletes one `memory_search` candidate, but only when the current user message
 * explicitly asks for that change.
 */
object MemoryEdit : AgentTool {
    override val verb = Verb.MemoryEdit
    override val risk = Risk.Read
    override val def = ToolDef(
        name = "memory_edit",
        description = Prompts.tool("memory_edit"),
        parameters = mapOf(
            "op" to str("update = replace content and optionally keywords; delete = forget the entry.",
                enum = listOf("update", "delete")),
            "id" to str("Exact stable id returned by memory_search. Never guess an id or choose between multiple plausible entries."),
            "content" to str("For update: the replacement sentence, at most 200 characters."),
            "quote" to str("The current user message explicitly requesting this update or deletion."),
            "keywords" to buildJsonObject {
                // Keywords need an array schema, so it is written as raw JSON rather than through
                // str.
                put("type", "array")
                put("description", "For update: optional replacement search words, up to 8.")
                put("items", buildJsonObject { put("type", "string") })
            },
        ),
        required = listOf("op", "id", "quote"),
    )

    override fun available(ctx: ToolContext) = ctx.memoryOn()

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        // op, id and quote are listed in required, so these non-null assertions rely on the
        // schema; content stays optional here.
        val op = args.str("op")!!
        val id = args.str("id", max = 200)!!
        val quote = args.str("quote", max = 1000)!!
        val content = args.str("content", max = 200)
        val keywords = args.strList("keywords", 0, 8, 30)
        // The schema cannot make content conditional on op, so update without content is rejected
        // here.
        if (op == "update" && content == null) throw ArgError("content", "required for update")

        val utterances = ctx.config.utterances!!
        // An empty result means the quote cannot be tied to what the user said, so nothing is
        // edited and the ok path is never reached.
        val matchingMessages = utterances.matchingCurrentMessages(quote)
        if (matchingMessages.isEmpty()) {
            return fail("quote_not_from_user", Feedback.get("memory.edit_quote_not_from_user"), recoverable = false)
        }
        // An unknown op only throws after the quote check, so a bad op with an unmatched quote
        // reports quote_not_from_user instead.
        val (requestPattern, negationPattern) = when (op) {
            "update" -> UPDATE_REQUEST to UPDATE_NEGATION
            "delete" -> DELETE_REQUEST to DELETE_NEGATION
            else -> throw ArgError("op", "must be update or delete")
        }
        // The request verb is searched in the quote, but the veto checks every matching message.
        // For example, the quote "update" taken from "don't update my name" matches
        // UPDATE_REQUEST, but UPDATE_NEGATION hits the message, giving edit_not_requested.
        val requests = requestPattern.containsMatchIn(quote) &&
            matchingMessages.none(negationPattern::containsMatchIn)
        if (!requests) return fail("edit_not_requested", Feedback.get("memory.edit_not_requested"), recoverable = false)

        // Only ids offered by memory_search may be edited.
        val candidateIds = ctx.memorySearchCandidates()
        // A null set means no candidates were recorded in this context, which is reported like an
        // unknown id.
        if (candidateIds == null || id !in candidateIds) {
            return fail("not_found", Feedback.get("memory.not_found"), recoverable = true)
        }
        // With several candidates, the quote itself must name the exact id.
        if (candidateIds.size > 1 && !quotesExactId(quote, id)) {
            // For example, with candidates m1 and m12 and id m1, the quote "delete m12" fails: the
            // lookahead rejects m1 because a 2 follows it.
            return fail("ambiguous_target", Feedback.get("memory.ambiguous_target"), recoverable = false)
        }
        // Content and keywords may not introduce specifics that the quote does not contain.
        if (op == "update") {
            // content!! cannot fail here, because update without content already threw above. Each
            // keyword is checked on its own against the quote.
            val supplied = listOf(content!!) + (keywords ?: emptyList())
            if (supplied.any { utterances.unsupportedSpecifics(it, quote).isNotEmpty() }) {
                return fail("content_not_from_user", Feedback.get("memory.content_not_from_user"), recoverable = false)
            }
        }

        val store = ctx.config.memory!!
        // Both store calls yield a Result. noteSaved runs only on success, and each known
        // rejection code maps to a fail, where the third argument is the empty flag. The exception
        // is too_long, which becomes an argument error, and unknown failures are rethrown.
        val changed = when (op) {
            "update" -> store.update(
                id, content!!, keywords,
                MemorySource(
                    kind = "user_said",
                    quote = quote.trim(),
                    conversationId = ctx.config.conversationId,
                    updatedAt = store.clock(),
                    trustedTurn = ctx.config.runSpec?.provenance?.origin?.name,
                ),
            )
            "delete" -> store.forget(id)
            else -> throw ArgError("op", "must be update or delete")
        }.onSuccess(ctx::noteSaved).getOrElse { failure ->
            when ((failure as? MemoryRejected)?.code) {
                "sensitive" -> return fail("sensitive", Feedback.get("memory.sensitive"), false)
                "too_long" -> throw ArgError("content", "must be 1-200 characters")
                "not_found" -> return fail("not_found", Feedback.get("memory.not_found"), true)
                "unavailable" -> return fail("memory_unavailable", Feedback.get("memory.unavailable"), false)
                "duplicate_id" -> return fail("ambiguous_target", Feedback.get("memory.ambiguous_target"), false)
                else -> throw failure
            }
        }
        // Updated adds the item's kind and status, Forgot adds deleted, and any other Change
        // reports only op and id.
        return ok {
            put("op", op)
            put("id", id)
            when (changed) {
                is Change.Updated -> {
                    put("kind", changed.item.kind.name)
                    put("status", changed.item.status.name)
                }
                is Change.Forgot -> put("deleted", true)
                else -> Unit
            }
        }
    }

    /** True when [quote] contains [id] as a whole token, not as part of a longer id. */
    private fun quotesExactId(quote: String, id: String): Boolean =
        Regex("(?<![A-Za-z0-9_-])${Regex.escape(id)}(?![A-Za-z0-9_-])").containsMatchIn(quote)

    /**
     * English verbs must be whole words, so "Update" matches through IGNORE_CASE but "updated"
     * does not. The Chinese verbs match anywhere.
     */
    private val UPDATE_REQUEST = Regex(
        "修改|改成|改为|更新|更正|改掉|编辑|\\b(?:update|change|edit|correct)\\b",
        RegexOption.IGNORE_CASE,
    )
    private val DELETE_REQUEST = Regex(
        "删除|删掉|删了|忘掉|忘记|别记|不要记|取消记忆|\\b(?:delete|forget|remove)\\b",
        RegexOption.IGNORE_CASE,
    )
    // Negated requests veto the edit; Chinese vetoes allow an optional auxiliary before the verb.
    private val UPDATE_NEGATION = Regex(
        "(?:不|别|无需|无须|不用|不必|不要|不能|不准|禁止)\\s*(?:要|用|再|去)?\\s*(?:修改|改成|改为|更新|更正|改掉|编辑)|\\b(?:do\\s+not|don't|dont|never|no\\s+need\\s+to)\\s+(?:update|change|edit|correct)\\b",
        RegexOption.IGNORE_CASE,
    )
    /**
     * For example, "不要删除" matches through the prefix 不要 and 删除, and a bare 删 also counts because
     * its suffix is optional.
     */
    private val DELETE_NEGATION = Regex(
        "(?:不|别|无需|无须|不用|不必|不要|不能|不准|禁止)\\s*(?:要|用|再|去)?\\s*(?:删(?:除|掉|了)?|忘掉|忘记)|\\b(?:do\\s+not|don't|dont|never)\\s+(?:delete|forget|remove)\\b",
        RegexOption.IGNORE_CASE,
    )
}
