/*
 * Searches the web through the engine the web search settings configure (ToolConfig.webSearch)
 * and returns each hit's title, url and snippet. With search off (no engine) or when the engine
 * answers with a failure, the call fails with that code and message.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.search.WebSearchResult
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Concurrency
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// ══════════════════════════════════════════════════════════════════════
//  web_search
//    经设置中的搜索引擎检索网页，最多取 8 条。
// ══════════════════════════════════════════════════════════════════════

object WebSearchTool : AgentTool {
    override val verb = Verb.WebSearch
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe
    override val offScreen = true

    override val def = ToolDef(
        name = "web_search",
        description = Prompts.tool("web_search"),
        parameters = mapOf("query" to str("What to search the web for, 1-200 characters.")),
        required = listOf("query"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val q = a.str("query", max = 200)!!
        val engine = ctx.config.webSearch
            ?: return fail("search_off", "Web search is off; the user can turn it on in Settings > Advanced > Web search.", recoverable = false)
        return when (val r = engine.search(q, 8)) {
            is WebSearchResult.Failure -> fail(r.code, r.message)
            is WebSearchResult.Success -> ok {
                put("hits", buildJsonArray {
                    for (h in r.hits) add(buildJsonObject { put("title", h.title); put("url", h.url); put("snippet", h.snippet) })
                })
            }
        }
    }
}
