/*
 * Stand-in for the companion hub the phone pairs with and relays through. It speaks the shapes
 * CompanionBindClient and RelayClient/RelayGateway use: POST .../bind/confirm {bind_token,
 * device_label} answers {device_id, tunnel_secret, hub_wss_url} for a "pbind_" token; GET /device
 * upgraded to a WebSocket is the device socket, admitted only with "Authorization: Bearer
 * <tunnel_secret>" (401 otherwise); POST /device/unpair revokes the bearer's secret. request()
 * relays one HTTP request of a remote client to the connected phone as a frame
 * {id, method, path, query, headers, body, owner} and returns the phone's reply frame.
 */
package stubs.hub

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import stubs.net.LoopbackServer

class CompanionHubStub : AutoCloseable {
    private val secrets = ConcurrentHashMap.newKeySet<String>()
    private val ids = AtomicInteger()
    @Volatile private var device: LoopbackServer.WebSocketPeer? = null

    private val server = LoopbackServer(
        http = { req ->
            when {
                req.method == "POST" && req.path.endsWith("/bind/confirm") -> {
                    val token = Json.parseToJsonElement(req.body).jsonObject["bind_token"]?.jsonPrimitive?.content.orEmpty()
                    if (!token.startsWith("pbind_")) LoopbackServer.Response(400, """{"error":"bad token"}""")
                    else {
                        val secret = "ts_" + UUID.randomUUID()
                        secrets.add(secret)
                        LoopbackServer.Response(200, buildJsonObject {
                            put("device_id", "dev-${ids.incrementAndGet()}")
                            put("tunnel_secret", secret)
                            put("hub_wss_url", "ws://127.0.0.1:$port/device")
                        }.toString())
                    }
                }
                req.method == "POST" && req.path == "/device/unpair" ->
                    if (secrets.remove(req.bearer)) LoopbackServer.Response(200, "{}") else LoopbackServer.Response(401, "{}")
                else -> LoopbackServer.Response(404, "{}")
            }
        },
        webSocket = { req -> if (req.path == "/device" && req.bearer in secrets) null else LoopbackServer.Response(401, "{}") },
        onOpen = { _, peer -> device = peer },
    )

    val port: Int get() = server.port

    /** The bind confirm URL to put in the app's relay settings. */
    val bindUrl: String get() = "http://127.0.0.1:$port/api/phone/bind/confirm"

    /** Whether a phone holds its device socket now. */
    val deviceOnline: Boolean get() = device?.closed == false

    /** Relays one client request to the phone and returns its reply frame (null: none in time). */
    fun request(method: String, path: String, headers: Map<String, String>, body: String, owner: String? = null): JsonObject? {
        val peer = device ?: return null
        val id = "r${ids.incrementAndGet()}"
        peer.send(buildJsonObject {
            put("id", id); put("method", method); put("path", path)
            putJsonObject("query") {}
            putJsonObject("headers") { headers.forEach { (k, v) -> put(k, v) } }
            put("body", body)
            owner?.let { put("owner", it) }
        }.toString())
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            val frame = peer.next(deadline - System.currentTimeMillis()) ?: return null
            val o = runCatching { Json.parseToJsonElement(frame).jsonObject }.getOrNull() ?: continue
            if (o["id"]?.jsonPrimitive?.content == id) return o
        }
        return null
    }

    override fun close() = server.close()
}
