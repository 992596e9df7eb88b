/*
 * Keeps at most one page running after the run that opened it ended, for a limited time, so a
 * video can play on or a page can wait for the user. The kept tab holds a slot of the tab budget
 * until it closes. page publishes what is kept; close ends it (by the user, at app exit, when its
 * time runs out or when another page is kept instead) and reports the page and the reason to
 * onClosed. recordFor answers, for a run, the host it kept and how that page ended, if it has.
 * frames offers a picture of the kept page about once a second for the capsule's dock.
 */
package com.pelberio.mika.cap.web

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import com.pelberio.mika.core.cap.web.KeptPageClose
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

/** 保活页面池。 */
class PageKeeper(context: Context, private val budget: TabBudget) {
    private val main = Handler(Looper.getMainLooper())
    private val _page = MutableStateFlow<KeptPage?>(null)

    /** The kept page, or null. */
    val page: StateFlow<KeptPage?> = _page.asStateFlow()

    /** Called after a page closed, with the reason. */
    var onClosed: ((KeptPage, KeptPageClose) -> Unit)? = null

    private var tab: WebTab? = null
    private var nextId = 0L

    /** runId -> (host, close reason wire or null while the page runs). */
    private val records = mutableMapOf<String, Pair<String, String?>>()
    private val expire = Runnable { close(KeptPageClose.Expired) }

    /**
     * Keeps [tab] running for [forMs] after the run [runId] of [conversationId] ended. A page
     * kept before is closed as Replaced. False when the tab budget has no room left.
     */
    fun keep(tab: WebTab, runId: String?, conversationId: String, forMs: Long): Boolean {
        close(KeptPageClose.Replaced)
        if (!budget.acquire(HOLDER)) return false
        val host = tab.host ?: tab.url
        val p = synchronized(this) {
            this.tab = tab
            runId?.let { records[it] = host to null }
            KeptPage(++nextId, runId, conversationId, host, System.currentTimeMillis() + forMs)
        }
        _page.value = p
        main.postDelayed(expire, forMs)
        return true
    }

    /** Closes the kept page, if any, for [reason]. */
    fun close(reason: KeptPageClose) {
        val (p, t) = synchronized(this) {
            val p = _page.value ?: return
            _page.value = null
            p.runId?.let { id -> records[id]?.let { records[id] = it.first to reason.wire } }
            (p to tab).also { tab = null }
        }
        main.removeCallbacks(expire)
        t?.let { main.post { it.destroy() } }
        budget.release(HOLDER)
        onClosed?.invoke(p, reason)
    }

    /** The host [runId] kept and how it closed (null while it still runs); null when it kept none. */
    @Synchronized
    fun recordFor(runId: String?): Pair<String, String?>? = runId?.let { records[it] }

    /** A picture of the kept page about once a second; null while nothing is kept. */
    fun frames(): Flow<Bitmap?> = flow {
        while (true) {
            emit(withContext(Dispatchers.Main) { capture() })
            delay(1000L)
        }
    }

    private fun capture(): Bitmap? {
        val v = synchronized(this) { tab }?.webView ?: return null
        if (v.width <= 0 || v.height <= 0) return null
        return runCatching {
            Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        }.getOrNull()
    }

    private companion object {
        const val HOLDER = "kept"
    }
}
