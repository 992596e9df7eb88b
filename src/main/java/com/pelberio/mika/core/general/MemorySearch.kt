/*
 * Searches the locally stored memory items for a query, returns at most eight matches and turns
 * them into one observation. execute builds a fresh MemoryIndex over the configured memory items,
 * reports the matched ids through ctx.noteMemorySearch, and returns an ok result with a "memories"
 * array of id, kind and content. observations later reads that same result back and joins each
 * content into one UserSaid observation with source "memory".
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.memory.MemoryIndex
import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Concurrency
import com.pelberio.mika.core.tool.EvidenceLog
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

// ══════════════════════════════════════════════════════════════════════
//  memory_search
//    检索本地记忆，最多取 8 条。
//    命中条目的 id 经 ctx.noteMemorySearch 登记。
// ══════════════════════════════════════════════════════════════════════

object MemorySearch : AgentTool {
    override val verb = Verb.MemorySearch
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe

    override val def = ToolDef(
        name = "memory_search",
        description = Prompts.tool("memory_search"),
        parameters = mapOf("query" to str("Words to look for, 1-100 characters.")),
        required = listOf("query"),
    )

    /**
     * The tool is offered only while memory is on, and execute depends on that because it asserts
     * that config.memory is non-null with !!.
     */
    override fun available(ctx: ToolContext) = ctx.memoryOn()

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // The query is read with a 100-character cap, and the !! assumes the required query is
        // present.
        val q = a.str("query", max = 100)!!
        // The index is rebuilt from the current item list on every call, and the search is limited
        // to 8 hits.
        val hits = MemoryIndex(ctx.config.memory!!.items.value).search(q, 8)
        val seen = hits.map { it.first.id }
        // The ids are reported even when the hit list is empty.
        ctx.noteMemorySearch(seen)
        return ok {
            put("memories", buildJsonArray {
                // Only the first part of each hit pair is used, and each hit contributes its id,
                // its kind name and its content.
                for ((m, _) in hits) add(buildJsonObject {
                    put("id", m.id); put("kind", m.kind.name); put("content", m.content)
                })
            })
        }
    }

    // 命中的记忆正文合成一条 observation；ok 不为 true 或无命中时不出。
    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> {
        // A result whose "ok" is not exactly the JSON literal true produces nothing.
        if (r.content["ok"] != JsonPrimitive(true)) return emptyList()
        val ms = r.content["memories"] as? JsonArray ?: return emptyList()
        if (ms.isEmpty()) return emptyList()
        // For query "tea" with two hits, the text is "记忆检索「tea」:" followed by each content on its
        // own line; an entry without string content becomes an empty line.
        return listOf(Observation(ObsKind.UserSaid,
            ms.joinToString("\n", prefix = "记忆检索「${argStr(o, "query")}」:\n") {
                ((it as? JsonObject)?.get("content") as? JsonPrimitive)?.contentOrNull ?: ""
            },
            source = "memory"))
    }
}
