/*
 * The local callback listener of a ChatGPT sign-in. While a sign-in waits, this service listens on
 * 127.0.0.1 at the redirect port, answers the browser's redirect with a short page, hands the
 * code and state to the app's ChatGptSignIns and stops. It gives up after five minutes, and
 * stopping the service closes the socket.
 */
package com.pelberio.mika.settings

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.util.Log
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import java.net.InetAddress
import java.net.ServerSocket
import java.io.IOException
import kotlin.concurrent.thread

class ChatGptSignInService : Service() {
    @Volatile private var server: ServerSocket? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (server == null) listen()
        return START_NOT_STICKY
    }

    private fun listen() {
        val socket = runCatching {
            ServerSocket(ChatGptSignIns.CALLBACK_PORT, 1, InetAddress.getByName("127.0.0.1"))
        }.getOrElse {
            Log.w(TAG, "cannot listen for the sign-in callback", it)
            stopSelf()
            return
        }
        socket.soTimeout = TIMEOUT_MS
        server = socket
        thread(name = "chatgpt-sign-in") {
            try {
                while (true) {
                    val handled = socket.accept().use { client ->
                        val line = client.getInputStream().bufferedReader().readLine().orEmpty()
                        // "GET /auth/callback?code=..&state=.. HTTP/1.1"
                        val uri = Uri.parse("http://localhost" + line.split(' ').getOrElse(1) { "/" })
                        val ours = uri.path == ChatGptSignIns.CALLBACK_PATH &&
                            (application as MikaApp).chatGptSignIn.receive(
                                uri.getQueryParameter("code"), uri.getQueryParameter("state"), uri.getQueryParameter("error"),
                            )
                        val page = if (ours) tr(R.string.models_chatgpt_signed_in_page) else "Not found"
                        client.getOutputStream().write(
                            ("HTTP/1.1 ${if (ours) 200 else 404} OK\r\nContent-Type: text/plain; charset=utf-8\r\n" +
                                "Connection: close\r\n\r\n$page").toByteArray()
                        )
                        ours
                    }
                    if (handled) break
                }
            } catch (_: IOException) {
                // Closed by onDestroy or timed out: the sign-in is over.
            } catch (e: Exception) {
                Log.w(TAG, "sign-in callback failed", e)
            } finally {
                runCatching { socket.close() }
                stopSelf()
            }
        }
    }

    override fun onDestroy() {
        runCatching { server?.close() }
        server = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MikaChatGpt"
        private const val TIMEOUT_MS = 5 * 60 * 1000

        fun start(context: Context) {
            context.startService(Intent(context, ChatGptSignInService::class.java))
        }
    }
}
