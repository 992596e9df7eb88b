/*
 * Helpers for the MCP tests. waitFor polls a condition while idling the main looper, and
 * nextService and runService find the service intent the app started and run it through
 * Robolectric. useModel registers a provider and selects it for the main role. call and rpcBody
 * send plain JSON or JSON-RPC requests over one OkHttp client. A test typically enables a feature,
 * runs the service the app started, waits for a state and then calls the endpoint.
 */
package com.pelberio.mika.mcp

import android.app.Service
import android.content.Intent
import android.os.Looper
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ProviderConfig
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the tests of the remote surfaces share: waiting, started services, HTTP calls. */
object Harness {
    /**
     * The 60 s read timeout leaves room for slow server replies.
     */
    val http: OkHttpClient = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()

    /** Polls [done] for up to [ms], running the main looper in between. */
    fun waitFor(ms: Long = 20_000, what: String = "condition", done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + ms
        while (true) {
            // Idling the main looper first lets posted work run, so the condition sees its
            // effects.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The check comes after the condition, so a condition that turns true at the deadline
            // still passes; with the 20 000 ms default there are at most about 1 000 polls at 20
            // ms.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** The next service intent the app started for [cls] (others started meanwhile are skipped). */
    fun nextService(app: MikaApp, cls: Class<out Service>, action: String? = null, ms: Long = 10_000): Intent {
        var found: Intent? = null
        waitFor(ms, "start of ${cls.simpleName}") {
            // found persists across polls; every started service read before a match is consumed,
            // and a null from the shadow ends this poll.
            while (found == null) {
                val i = shadowOf(app).nextStartedService ?: break
                if (i.component?.className == cls.name && (action == null || i.action == action)) found = i
            }
            found != null
        }
        return found!!
    }

    /** Runs the service the app started for [cls] as Android would. */
    fun <T : Service> runService(app: MikaApp, cls: Class<T>, action: String? = null): T =
        Robolectric.buildService(cls, nextService(app, cls, action)).create().startCommand(0, 1).get()

    /**
     * Binding port 0 lets the OS choose a free port; the socket is closed before its number is
     * returned.
     */
    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** Points the main model at the LLM stand-in. */
    fun useModel(app: MikaApp, baseUrl: String) {
        val id = app.providers.add("Stub", ProviderConfig.Kind.Custom, baseUrl, "stub-key")
        app.providers.use(ModelRole.Main, id, "stub-model")
        app.providers.setTested(id, true)
    }

    class Reply(val code: Int, val body: String) {
        /**
         * Parsed on every access; a body that is not a JSON object throws.
         */
        val json: JsonObject get() = Json.parseToJsonElement(body).jsonObject
    }

    fun call(url: String, token: String?, method: String = "POST", body: String? = null): Reply {
        val b = Request.Builder().url(url)
        // A null token sends no Authorization header.
        if (token != null) b.header("Authorization", "Bearer $token")
        // Any method other than "POST" is sent as GET, and a POST without a body sends {}.
        if (method == "POST") b.post((body ?: "{}").toRequestBody("application/json".toMediaType())) else b.get()
        // use closes the response after the body is read; a missing body becomes an empty string.
        return http.newCall(b.build()).execute().use { Reply(it.code, it.body?.string().orEmpty()) }
    }

    fun rpcBody(method: String, params: JsonElement = JsonObject(emptyMap()), id: Int = 1): String = buildJsonObject {
        // For example, rpcBody("tools/list") yields
        // {"jsonrpc":"2.0","id":1,"method":"tools/list","params":{}}.
        put("jsonrpc", "2.0"); put("id", id); put("method", method); put("params", params)
    }.toString()
}
