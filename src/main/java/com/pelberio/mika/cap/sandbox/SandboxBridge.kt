/*
 * The channel a running sandbox command uses to talk back to the app through the bundled `mika`
 * client. While open it listens on an abstract local socket whose name and token go into the
 * command's environment (MIKA_BRIDGE, MIKA_TOKEN). Each connection carries one JSON line
 * {"token", "op", ...} and gets one JSON line back: "progress" forwards text to the run,
 * "share" saves a workspace file to Downloads, "info" describes the sandbox and "phone" passes a
 * request to the phone handler when the run has one.
 */
package com.pelberio.mika.cap.sandbox

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.util.Log
import com.pelberio.mika.core.workspace.SandboxError
import java.security.SecureRandom
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal class SandboxBridge(
    private val onProgress: (String) -> Unit,
    private val share: suspend (path: String, name: String) -> String,
    private val info: () -> JsonObject,
    private val phone: (suspend (JsonObject) -> JsonObject)?,
) {
    /** A listening bridge; [close] stops it. */
    inner class Open internal constructor(val name: String, val token: String) : AutoCloseable {
        @Volatile
        private var closed = false
        private val server = LocalServerSocket(name)

        init {
            thread(isDaemon = true, name = "mika-sandbox-bridge") {
                while (!closed) {
                    val socket = runCatching { server.accept() }.getOrNull() ?: break
                    if (closed) { runCatching { socket.close() }; break }
                    thread(isDaemon = true, name = "mika-sandbox-bridge-call") { serve(socket) }
                }
            }
        }

        private fun serve(socket: LocalSocket) = socket.use {
            val line = socket.inputStream.bufferedReader().readLine() ?: return
            val reply = runCatching { answer(Json.parseToJsonElement(line).jsonObject) }
                .getOrElse { e ->
                    buildJsonObject {
                        put("ok", false)
                        put("error", (e as? SandboxError)?.code ?: "bridge_error")
                        put("message", e.message ?: "")
                    }
                }
            socket.outputStream.write((reply.toString() + "\n").toByteArray(Charsets.UTF_8))
            socket.outputStream.flush()
        }

        private fun answer(request: JsonObject): JsonObject {
            fun text(key: String) = request[key]?.jsonPrimitive?.contentOrNull
            if (text("token") != token) throw SandboxError("bad_token", "Unknown caller.")
            return when (text("op")) {
                "progress" -> {
                    onProgress(text("text").orEmpty())
                    buildJsonObject { put("ok", true) }
                }
                "share" -> {
                    val path = text("path") ?: throw SandboxError("bad_request", "path is missing.")
                    val saved = runBlocking { share(path, text("name") ?: path.substringAfterLast('/')) }
                    buildJsonObject { put("ok", true); put("savedAs", saved) }
                }
                "info" -> info()
                "phone" -> {
                    val handler = phone ?: throw SandboxError("phone_unavailable", "This run cannot use the phone.")
                    val body = request["request"]?.jsonObject ?: JsonObject(emptyMap())
                    runBlocking { handler(body) }
                }
                else -> throw SandboxError("bad_request", "Unknown operation.")
            }
        }

        override fun close() {
            if (closed) return
            closed = true
            // accept() does not return on close, so a last connection wakes it up.
            runCatching {
                LocalSocket().use { it.connect(LocalSocketAddress(name, LocalSocketAddress.Namespace.ABSTRACT)) }
            }.onFailure { Log.w("SandboxBridge", "cannot wake the bridge", it) }
            runCatching { server.close() }
        }
    }

    /** Starts listening under a fresh name with a fresh token. */
    fun open(): Open {
        val bytes = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val token = bytes.joinToString("") { "%02x".format(it) }
        return Open("mika-bridge-${UUID.randomUUID()}", token)
    }
}
