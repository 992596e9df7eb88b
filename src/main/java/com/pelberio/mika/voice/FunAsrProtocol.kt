/*
 * Converts a FunASR WebSocket session into live transcript updates. opening and closing give the
 * text control frames to send, and read turns each server JSON message into Started, Ended, None
 * or Text. read keeps state across calls, so one instance serves one session and messages must
 * arrive in order. When the partial's start time moves forward before a new sentence locks,
 * droppedPrefix recovers the text that slid out, and read appends it to carried. The companion
 * also normalizes user-entered server addresses.
 */
package com.pelberio.mika.voice

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * FunASR WebSocket 协议适配器。
 *
 * 握手：连接后发一行文本控制帧 `LANGUAGE:<value>`（[language] 为 [AsrLanguage.Auto] 时
 * 不发）再发 `START`；结束发 `STOP`。服务端回 JSON：
 * `{event}` 或 `{sentences, partial, is_final, partial_start_ms, duration_ms}`。
 *
 * 锁定累积：partial 起点右移时，按上一拍 partial 对齐求出被截掉的头部，
 * 堆进 [carried]；锁定句数变化时 carried 重置。显示为 locked+carried，
 * 尾部为当前 partial。
 */
class FunAsrProtocol(
    private val language: AsrLanguage = AsrLanguage.Auto,
) : LiveAsrProtocol {

    /**
     * The LANGUAGE frame must come before START. With Auto, only START is sent.
     */
    override fun opening(): List<String> = listOfNotNull(
        if (language != AsrLanguage.Auto) "LANGUAGE:${language.funAsrName}" else null,
        "START",
    )

    override fun closing(): List<String> = listOf("STOP")

    // 锁定累积状态
    private var lockedCount = 0
    private var carried = ""
    private var lastPartial = ""
    private var lastStart = 0L
    private var lastDuration = 0L
    /**
     * Only a final message sets this. The stopped event reports it, or null if no final message
     * arrived, so the session falls back to the last partial.
     */
    private var finalText: String? = null

    override fun read(message: String): LiveAsrUpdate {
        val root = Json.parseToJsonElement(message).jsonObject
        // Unknown events give None. Messages without an event fall through to transcript parsing.
        val event = root["event"]?.jsonPrimitive?.contentOrNull
        when (event) {
            "started" -> return LiveAsrUpdate.Started
            "stopped" -> return LiveAsrUpdate.Ended(finalText)
            null -> {}
            else -> return LiveAsrUpdate.None
        }

        // Entries that are not objects or have no text are skipped. A missing array counts as zero
        // locked sentences.
        val locked = (root["sentences"] as? JsonArray)?.mapNotNull {
            (it as? JsonObject)?.get("text")?.jsonPrimitive?.contentOrNull?.trim()
        }.orEmpty()
        val stable = joinAsr(locked)
        val isFinal = root["is_final"]?.jsonPrimitive?.booleanOrNull == true

        // A final message returns only the locked text and leaves carried and the partial state
        // untouched.
        if (isFinal) {
            finalText = stable
            return LiveAsrUpdate.Text(stable = stable, tail = "")
        }

        val partial = root["partial"]?.jsonPrimitive?.contentOrNull?.trim().orEmpty()
        // Missing or non-numeric timings reuse the previous values. If partialStart equals
        // lastStart, nothing is carried.
        val partialStart = root["partial_start_ms"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
            ?: lastStart
        val duration = root["duration_ms"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
            ?: lastDuration

        when {
            // 锁定句数变化：清空累积状态
            locked.size != lockedCount -> {
                lockedCount = locked.size
                carried = ""
                lastPartial = ""
            }
            partial.isNotEmpty() && lastPartial.isNotEmpty() && partialStart > lastStart ->
                carried += droppedPrefix(lastPartial, partial, lastStart, lastDuration, partialStart)
        }
        // An empty partial is not stored, so later alignment is against the last non-empty
        // partial.
        if (partial.isNotEmpty()) {
            lastPartial = partial
            lastStart = partialStart
            lastDuration = duration
        }

        return LiveAsrUpdate.Text(stable = joinAsr(listOf(stable, carried)), tail = partial)
    }

    companion object {
        /** 未写 scheme 的 ws 地址补的默认端口。 */
        const val DEFAULT_PORT = 10095

        private const val KEY_CHARS = 4

        /**
         * 上一拍 [previous] 里被本拍 [next]（起点 [nextStart]）右推掉的头部文本。
         *
         * 优先按正文对齐：取 [next] 头部最多 [KEY_CHARS] 个字母数字作键串，在 [previous]
         * 去标点串里定位，返回其上文。对不齐（键太短/找不到）时按时长比例截取。
         */
        internal fun droppedPrefix(
            previous: String,
            next: String,
            previousStart: Long,
            previousEnd: Long,
            nextStart: Long,
        ): String {
            // Each letter or digit keeps its original index, so a match in the punctuation-free
            // string maps back to a position in previous.
            val prevKeys = previous.withIndex().filter { it.value.isLetterOrDigit() }
            val key = next.filter(Char::isLetterOrDigit).take(KEY_CHARS)
            if (key.length >= 2) {
                // Example: previous "你好，世界" and next "世界" give keys "你好世界" and key "世界", with ki
                // 2. prevKeys[2].index is 3, so the result is "你好，".
                val ki = prevKeys.joinToString("") { it.value.toString() }.indexOf(key)
                if (ki >= 0) {
                    return previous.substring(0, prevKeys[ki].index)
                }
            }
            val span = previousEnd - previousStart
            if (span <= 0L) return ""
            // Example: previous has length 10, previousStart is 1000, previousEnd is 3000 and
            // nextStart is 1500. That gives 10 × 0.25 = 2.5, which truncates to 2, so the first 2
            // characters are returned.
            val cut = (previous.length * ((nextStart - previousStart).toDouble() / span))
                .toInt().coerceIn(0, previous.length)
            return previous.substring(0, cut)
        }

        /**
         * 把输入规整为 ws/wss 地址：`http`→`ws`、`https`→`wss`；保留路径与查询，
         * 去掉路径尾部斜杠。无法识别时返回 null。
         */
        fun normalize(input: String): String? {
            val raw = input.trim()
            if (raw.isEmpty() || raw.any(Char::isWhitespace)) return null
            // Input without a scheme is parsed as ws. Any URI syntax error yields null.
            val uri = runCatching { URI(if ("://" in raw) raw else "ws://$raw") }.getOrNull()
                ?: return null
            val scheme = when (uri.scheme?.lowercase()) {
                "ws", "http" -> "ws"
                "wss", "https" -> "wss"
                else -> return null
            }
            val host = uri.host ?: return null
            // 拒绝带 userinfo 的地址
            if (uri.userInfo != null) return null
            // 未写 scheme 的 ws 地址补默认端口；其余情况保持原样
            val port = when {
                uri.port > 0 -> uri.port
                scheme == "ws" && "://" !in raw -> DEFAULT_PORT
                else -> -1
            }
            // A host that contains colons and has no brackets is bracketed, so the appended port
            // stays distinguishable from the address.
            val authority = (if (":" in host && !host.startsWith("[")) "[$host]" else host) +
                if (port > 0) ":$port" else ""
            return "$scheme://$authority${uri.rawPath.orEmpty().trimEnd('/')}" +
                uri.rawQuery?.let { "?$it" }.orEmpty()
        }

        /** host（端口大于 0 时附带端口）；原串不可解析时原样返回。 */
        fun hostOf(url: String): String = runCatching {
            // Any exception during parsing returns url unchanged. A port of -1 means no explicit
            // port, so nothing is appended.
            val uri = URI(url)
            "${uri.host}" + if (uri.port > 0) ":${uri.port}" else ""
        }.getOrDefault(url)
    }
}
