/*
 * Suspends on an OkHttp call: the response is handed to a block on OkHttp's callback thread and
 * closed after it. Transport failures and IOExceptions from the block are rethrown to the caller,
 * and cancelling the coroutine cancels the call.
 */
package com.pelberio.mika.core.net

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

suspend fun <T> Call.awaitBody(block: (Response) -> T): T = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            cont.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            val result = runCatching { response.use(block) }
            result.fold({ cont.resume(it) }, { cont.resumeWithException(it) })
        }
    })
}
