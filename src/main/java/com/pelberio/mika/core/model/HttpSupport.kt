/*
 * Runs OkHttp requests inside coroutines and returns a RawResponse with the status, body text and
 * Retry-After header. execute buffers the whole body, while stream reads it line by line as
 * server-sent events. When the request carries an InferenceRequest tag and the coroutine context
 * holds a TraceCall whose sending returns an attempt, the response is reported to that attempt;
 * otherwise the request runs untraced. Every path turns a 407 into a proxy error and maps
 * IOExceptions through networkError. retryAfterMs turns header or body hints into milliseconds.
 */
package com.pelberio.mika.core.model

import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.core.net.ProxyFailure
import com.pelberio.mika.core.trace.TraceCall
import com.pelberio.mika.core.usage.ModelHttpAttempts
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Shared OkHttp plumbing: failure classification and Retry-After parsing. */
internal object HttpSupport {

    /**
     * Matches the number after phrases like "try again in" when a seconds unit follows; for
     * example "Please retry after 2.5 seconds" gives the group "2.5".
     */
    private val RETRY_AFTER_BODY = Regex(
        "(?:try again in|retry after|wait|retry in)\\s+(\\d+(?:\\.\\d+)?)\\s*(?:s|sec|second)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Any of three missing pieces (no InferenceRequest tag, no TraceCall in the context, or a null
     * attempt from sending) runs the request unobserved. The 407 check runs after the response on
     * every branch.
     */
    suspend fun execute(http: OkHttpClient, req: Request): RawResponse {
        val wire = req.tag(InferenceRequest::class.java)
            ?: return executeRaw(http, req, null).also { requireProxyAccepted(it) }
        val call = coroutineContext[TraceCall.Key]
            ?: return executeRaw(http, req, null).also { requireProxyAccepted(it) }
        val attempt = call.sending(wire)
            ?: return executeRaw(http, req, null).also { requireProxyAccepted(it) }
        return observeDeclared(call, attempt) {
            executeRaw(http, req, attempt)
        }.also { requireProxyAccepted(it) }
    }

    /** A 407 means the proxy rejected our credentials. */
    private fun requireProxyAccepted(raw: RawResponse) {
        // Thrown regardless of body, so execute and stream never hand a 407 RawResponse back to
        // callers.
        if (raw.status == 407) {
            throw ModelError.Proxy(ProxyFailure.AuthFailed)
        }
    }

    /**
     * NetProxy decides from the client and URL whether the failure is proxy-related; a non-null
     * ProxyFailure wraps e as ModelError.Proxy, and anything else becomes ModelError.Network.
     */
    fun networkError(http: OkHttpClient, req: Request, e: IOException): ModelError {
        return NetProxy.failure(http, req.url, e)?.let { ModelError.Proxy(it, e) }
            ?: ModelError.Network(e)
    }

    private suspend fun observeDeclared(call: TraceCall, attempt: TraceCall.Attempt,
                                        run: suspend () -> RawResponse): RawResponse {
        val response = run()
        // A non-2xx status closes the trace call as "error" and returns the response unchanged,
        // with no packet recorded.
        if (response.status !in 200..299) {
            call.finish("error", null)
            return response
        }
        if (response.body.isEmpty()) return response
        // The full body becomes one packet. The returned copy carries an observer that forwards
        // later chunks to the same attempt.
        attempt.packet(response.body)
        return response.copy(observer = { chunk: String -> attempt.packet(chunk) })
    }

    private suspend fun countAttempt(req: Request) {
        // Only tagged inference requests are counted, and only when ModelHttpAttempts is in the
        // context; each executeRaw or streamRaw call counts once, so every retry counts
        // separately.
        if (req.tag(InferenceRequest::class.java) == null) return
        coroutineContext[ModelHttpAttempts.Key]?.start()
    }

    private suspend fun executeRaw(http: OkHttpClient, req: Request,
                                   attempt: TraceCall.Attempt?): RawResponse {
        countAttempt(req)
        return suspendCancellableCoroutine { cont ->
            val call = http.newCall(req)
            // Cancelling the coroutine cancels the in-flight OkHttp call.
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(networkError(http, req, e))
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // use closes the response after reading, and a null body becomes "". An
                        // IOException while reading the body is mapped the same way as a transport
                        // failure.
                        response.use {
                            cont.resume(RawResponse(it.code, it.body?.string().orEmpty(), it.header("Retry-After")))
                        }
                    } catch (e: IOException) {
                        cont.resumeWithException(networkError(http, req, e))
                    }
                }
            })
        }
    }

    suspend fun stream(http: OkHttpClient, req: Request,
                       onEvent: (String) -> Boolean): RawResponse {
        val wire = req.tag(InferenceRequest::class.java)
            ?: return streamRaw(http, req, null, onEvent).also { requireProxyAccepted(it) }
        val call = coroutineContext[TraceCall.Key]
            ?: return streamRaw(http, req, null, onEvent).also { requireProxyAccepted(it) }
        val attempt = call.sending(wire)
            ?: return streamRaw(http, req, null, onEvent).also { requireProxyAccepted(it) }
        return observeDeclared(call, attempt) {
            streamRaw(http, req, attempt, onEvent)
        }.also { requireProxyAccepted(it) }
    }

    private suspend fun streamRaw(http: OkHttpClient, req: Request,
                                  attempt: TraceCall.Attempt?,
                                  onEvent: (String) -> Boolean): RawResponse {
        countAttempt(req)
        return suspendCancellableCoroutine { cont ->
            val call = http.newCall(req)
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(networkError(http, req, e))
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        response.use {
                            // Keeps every line read, including non-data lines, each ending in
                            // '\n', so the result holds the raw stream up to where reading
                            // stopped.
                            val body = StringBuilder()
                            val source = it.body?.source()
                            if (source != null) {
                                while (true) {
                                    // A null line means end of stream. A payload line such as
                                    // "data: {}" is passed to onEvent as "{}".
                                    val line = source.readUtf8Line() ?: break
                                    body.append(line).append('\n')
                                    // Server-sent event payloads; the handler returns false to stop reading
                                    if (line.startsWith("data:") && !onEvent(line.removePrefix("data:").trim())) break
                                }
                            }
                            // The status and Retry-After are still returned when onEvent stopped
                            // reading early.
                            cont.resume(RawResponse(it.code, body.toString(), it.header("Retry-After")))
                        }
                    } catch (e: IOException) {
                        cont.resumeWithException(networkError(http, req, e))
                    }
                }
            })
        }
    }

    /** Retry-After header (seconds) first, else an explicit hint in [body]. */
    fun retryAfterMs(header: String?, body: String? = null): Long? {
        // The header is read only as plain seconds: "3" gives 3000 and "1.5" gives 1500. A header
        // that is not a number falls through to the body.
        header?.trim()?.toDoubleOrNull()?.let { return (it * 1000).toLong() }
        // Only the first match counts, so "wait 20s" gives 20000. When neither source yields a
        // number, the result is null.
        body?.let { RETRY_AFTER_BODY.find(it) }
            ?.groupValues?.get(1)?.toDoubleOrNull()
            ?.let { return (it * 1000).toLong() }
        return null
    }
}
