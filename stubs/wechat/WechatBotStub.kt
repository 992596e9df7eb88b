/*
 * Stand-in for the WeChat bot (iLink) HTTP API as core.wechat.WechatApi calls it. Every call is a
 * POST with "Authorization: Bearer <bot token>" (wrong token: {"ret":-14}). ilink/bot/getupdates
 * {get_updates_buf} long-polls (at most [holdMs]) for the messages queued after that cursor and
 * answers {ret:0, msgs:[{message_id, from_user_id, context_token, item_list:[{type:1,
 * text_item:{text}}]}], get_updates_buf}; ilink/bot/sendmessage {msg:{to_user_id, client_id,
 * context_token, item_list}} records the text the bot sent (HTTP 503 while [sendsDown]). ownerSays() queues a user's message.
 */
package stubs.wechat

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import stubs.net.LoopbackServer

class WechatBotStub(private val token: String, private val holdMs: Long = 500) : AutoCloseable {
    /** A message the bot sent: to whom, in which chat context, the text. */
    data class Sent(val toUserId: String, val contextToken: String?, val text: String)

    private val inbox = CopyOnWriteArrayList<JsonObject>()
    val sent = CopyOnWriteArrayList<Sent>()
    /** While set, sendmessage answers 503 and records nothing, as a send outage would. */
    @Volatile var sendsDown = false
    private val lock = Object()

    private val server = LoopbackServer(http = { req ->
        val body = runCatching { Json.parseToJsonElement(req.body).jsonObject }.getOrNull()
        when {
            req.method != "POST" || body == null -> LoopbackServer.Response(400, "{}")
            req.bearer != token -> LoopbackServer.Response(200, """{"ret":-14,"errmsg":"token invalid"}""")
            req.path == "/ilink/bot/getupdates" -> updates(body["get_updates_buf"]?.jsonPrimitive?.content.orEmpty())
            req.path == "/ilink/bot/sendmessage" && sendsDown -> LoopbackServer.Response(503, "{}")
            req.path == "/ilink/bot/sendmessage" -> {
                val msg = body["msg"]!!.jsonObject
                msg["item_list"]!!.jsonArray.forEach { item ->
                    item.jsonObject["text_item"]?.jsonObject?.get("text")?.jsonPrimitive?.content?.let {
                        sent.add(Sent(msg["to_user_id"]!!.jsonPrimitive.content, msg["context_token"]?.jsonPrimitive?.content, it))
                    }
                }
                LoopbackServer.Response(200, """{"ret":0}""")
            }
            else -> LoopbackServer.Response(404, "{}")
        }
    })

    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    /** Queues a text message from [userId] in chat context [contextToken]. */
    fun ownerSays(userId: String, contextToken: String, text: String) {
        inbox.add(buildJsonObject {
            put("message_id", "m${inbox.size + 1}")
            put("from_user_id", userId)
            put("context_token", contextToken)
            put("message_type", 1)
            putJsonArray("item_list") { addJsonObject { put("type", 1); putJsonObject("text_item") { put("text", text) } } }
        })
        synchronized(lock) { lock.notifyAll() }
    }

    private fun updates(cursor: String): LoopbackServer.Response {
        val from = cursor.toIntOrNull() ?: 0
        val deadline = System.currentTimeMillis() + holdMs
        synchronized(lock) {
            while (inbox.size <= from && System.currentTimeMillis() < deadline) lock.wait(deadline - System.currentTimeMillis())
        }
        val batch = inbox.drop(from)
        return LoopbackServer.Response(200, buildJsonObject {
            put("ret", 0)
            putJsonArray("msgs") { batch.forEach { add(it) } }
            put("get_updates_buf", (from + batch.size).toString())
        }.toString())
    }

    override fun close() = server.close()
}
