/*
 * The agent's hold on Mika's own UI: each open call posts one request (a page, a web address, a
 * site login, a shared file) for the main activity, which acts on the newest request and then
 * marks it consumed by id. A request consumed or replaced is gone.
 */
package com.pelberio.mika.self

import com.pelberio.mika.core.self.SelfPort
import com.pelberio.mika.core.self.SelfScreen
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SelfUi : SelfPort {

    /** One request; only one of url, loginHost, file and screen is set. */
    data class Request(
        val id: Long,
        val url: String? = null,
        val newTab: Boolean = false,
        val show: Boolean = true,
        val loginHost: String? = null,
        val file: SelfFileRequest? = null,
        val screen: SelfScreen? = null,
    )

    private val ids = AtomicLong()
    private val _request = MutableStateFlow<Request?>(null)
    val request: StateFlow<Request?> = _request.asStateFlow()

    fun openScreen(screen: SelfScreen) = post(Request(ids.incrementAndGet(), screen = screen))

    fun openUrl(url: String, newTab: Boolean = false, show: Boolean = true) =
        post(Request(ids.incrementAndGet(), url = url, newTab = newTab, show = show))

    fun openLogin(host: String) = post(Request(ids.incrementAndGet(), loginHost = host))

    fun openFile(conversationId: String, path: String) =
        post(Request(ids.incrementAndGet(), file = SelfFileRequest(conversationId, path)))

    /** Clears the request [id] once acted on; a newer request stays. */
    fun consumed(id: Long) = _request.update { if (it?.id == id) null else it }

    private fun post(request: Request) { _request.value = request }
}
