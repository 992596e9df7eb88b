/*
 * Pulls <task_progress> JSON blocks out of model output. extract finds every complete block,
 * validates each through parse into a CompletionUpdate and collects messages rather than throwing,
 * while visible strips those blocks and hides a trailing unclosed or half-typed opening tag. Both
 * go through BLOCK and incompleteStart, so display and parsing agree on what a block is.
 */
package com.pelberio.mika.core.agent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * 行内"计划块"标签提取器。
 *
 * 模型把完成标准清单、进度、完成声明写在 `<task_progress>…</task_progress>` 标签里,标签与正文同在
 * 一条消息里输出。
 *
 * [visible] 剥掉所有完整块,并遮住尾部未闭合的部分;坏块（非 JSON、超限、未闭合）由 [extract] 报成错误。
 */
object CompletionPlanBlock {
    private const val OPEN = "<task_progress>"
    /**
     * The lazy match with DOT_MATCHES_ALL ends each block at its first closing tag and lets it
     * span lines; a second opening tag inside it becomes part of that body.
     */
    private val BLOCK = Regex("$OPEN(.*?)</task_progress>", RegexOption.DOT_MATCHES_ALL)
    /**
     * Any key outside these sets is rejected rather than ignored.
     */
    private val ROOT_KEYS = setOf("criteria", "metric", "complete")
    private val METRIC_KEYS = setOf("name", "done", "total", "boundary")

    /** 超限时报错,不截断。 */
    private const val MAX_CRITERIA = 12
    private const val MAX_CRITERION = 300
    private const val MAX_BLOCK = 8000

    /** 用户可见正文:剥掉所有完整块,并截掉尾部未闭合的块。 */
    fun visible(text: String): String {
        val replaced = BLOCK.replace(text, "")
        // Complete blocks are removed first, so only leftovers are checked: "Hi <task_pro" while
        // streaming shows as "Hi ".
        val cut = incompleteStart(replaced)
        return if (cut >= 0) replaced.substring(0, cut) else replaced
    }

    /**
     * 需遮住部分的起点:首个未闭合的开标签;没有时,若尾部最后一个 `<` 起的片段(至少两个字符)
     * 是开标签的前缀,则从它起遮。都没有返回 -1。
     */
    private fun incompleteStart(text: String): Int {
        val open = text.indexOf(OPEN)
        if (open >= 0) return open
        val tail = text.lastIndexOf('<')
        if (tail < 0) return -1
        val suspect = text.substring(tail)
        // A lone "<" is not hidden, so "a <" stays visible, while "<t" and longer prefixes of the
        // opening tag are hidden.
        return if (suspect.length >= 2 && OPEN.startsWith(suspect)) tail else -1
    }

    /**
     * 从整段输出里提取计划块,依次产出可见正文、更新列表、解析错误。
     */
    fun extract(text: String): Extracted {
        val updates = mutableListOf<CompletionUpdate>()
        val errors = mutableListOf<String>()
        BLOCK.findAll(text).forEach { match ->
            val body = match.groupValues[1].trim()
            // The length limit applies to the trimmed body, and an oversized block is reported
            // without being parsed.
            if (body.length > MAX_BLOCK) {
                errors += "task_progress block is too long"
                return@forEach
            }
            try {
                // A failing block adds its message and the loop continues, so updates keep the
                // order of the valid blocks.
                updates += parse(body)
            } catch (e: Exception) {
                errors += e.message ?: "invalid task_progress block"
            }
        }
        // 剥掉完整块后仍有开标签或其前缀,即有未闭合的块。
        if (incompleteStart(BLOCK.replace(text, "")) >= 0) errors += "unclosed task_progress block"
        // Unlike visible, the text returned here is also trimmed.
        return Extracted(visible(text).trim(), updates, errors)
    }

    private fun parse(body: String): CompletionUpdate {
        // Malformed JSON makes parseToJsonElement throw, and its message becomes the error text
        // collected in extract.
        val element = Json.parseToJsonElement(body) as? JsonObject
            ?: throw IllegalArgumentException("task_progress must be a JSON object")
        require(element.keys.all { it in ROOT_KEYS }) { "unknown task_progress field" }
        val criteria = element["criteria"]?.let { raw ->
            val array = raw as? JsonArray ?: throw IllegalArgumentException("criteria must be an array")
            // An empty array is an error, so a block cannot clear the criteria list.
            require(array.size in 1..MAX_CRITERIA) { "criteria must contain 1..12 items" }
            array.map {
                val item = (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)
                    ?: throw IllegalArgumentException("criterion must be a string")
                // Each criterion is trimmed before the 1..300 length check and stored trimmed.
                item.content.trim().also { text ->
                    require(text.isNotEmpty() && text.length <= MAX_CRITERION) {
                        "criterion is empty or too long"
                    }
                }
            }
        }
        val metric = element["metric"]?.let { raw ->
            val obj = raw as? JsonObject ?: throw IllegalArgumentException("metric must be an object")
            require(obj.keys.all { it in METRIC_KEYS }) { "unknown metric field" }
            require(obj.isNotEmpty()) { "metric must not be empty" }
            val name = obj.string("name")
            // A name must be non-blank and at most 80 characters; a boundary at most 200.
            require(name == null || (name.isNotBlank() && name.length <= 80)) { "invalid metric.name" }
            val done = obj.int("done")
            require(done == null || done >= 0) { "metric.done must be non-negative" }
            val total = obj.int("total")
            require(total == null || total > 0) { "metric.total must be positive" }
            val boundary = obj.string("boundary")
            require(boundary == null || boundary.length <= 200) { "metric.boundary is too long" }
            // This comparison happens only when done and total both appear in the same block.
            require(done == null || total == null || done <= total) { "metric.done exceeds total" }
            MetricUpdate(name = name, done = done, total = total, boundary = boundary)
        }
        // An absent key gives null; a present non-boolean also gives null and is caught by the
        // next check.
        val complete = element["complete"]?.let { (it as? JsonPrimitive)?.booleanOrNull }
        require(!element.containsKey("complete") || complete != null) { "complete must be boolean" }
        // An empty object such as {} passes the key check but fails here as an empty update.
        return CompletionUpdate(criteria = criteria, metric = metric, allCriteriaMet = complete)
            .takeIf { it.criteria != null || it.metric != null || it.allCriteriaMet != null }
            ?: throw IllegalArgumentException("empty task_progress update")
    }

    /**
     * An absent key returns null; a present non-string value, including JSON null, throws.
     */
    private fun JsonObject.string(key: String): String? = this[key]?.let {
        (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
            ?: throw IllegalArgumentException("$key must be a string")
    }

    /**
     * Fractional values and values beyond the Int range fail intOrNull and throw.
     */
    private fun JsonObject.int(key: String): Int? = this[key]?.let {
        (it as? JsonPrimitive)?.intOrNull ?: throw IllegalArgumentException("$key must be an integer")
    }

    /**
     * Errors keep block order, with the unclosed-block message always last when present.
     */
    class Extracted(val text: String, val updates: List<CompletionUpdate>, val errors: List<String>)
}
