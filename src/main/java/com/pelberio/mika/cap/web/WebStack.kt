/*
 * The web side of one run: the tab the agent works, which is either its own off-screen tab (one
 * slot of the tab budget, sized like the phone's screen) or a page the user lent it from the
 * browser. It tells the run's preview whether a page is showing and whether the user holds it
 * (handedOver) or it is borrowed, and carries the hub through which a handover reports back.
 * close gives the own tab back; a borrowed tab stays with the browser.
 */
package com.pelberio.mika.cap.web

import android.content.Context
import android.view.View
import android.webkit.WebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 一次运行的网页栈。 */
class WebStack(
    private val context: Context,
    private val budget: TabBudget,
    /** The tab-budget holder name, unique per run. */
    private val holder: String,
    /** A tab the user lent from the browser, or null. */
    private val borrowed: WebTab? = null,
) {
    @Volatile private var own: WebTab? = null

    /** The hub a handover of this stack reports through. */
    val hub = WebHandover.Hub()

    /** True while the user holds the page. */
    @Volatile var handedOver: Boolean = false

    /** The tab the agent works now, or null before it opened one. */
    val tab: WebTab? get() = borrowed ?: own

    val onBorrowedTab: Boolean get() = borrowed != null

    /** True when a tab shows a page. */
    val hasVisibleTab: Boolean get() = tab?.url?.isNotEmpty() == true

    val webView: WebView? get() = tab?.webView

    /** The tab to work, opening the own tab first when needed; null when the tab budget is full. */
    suspend fun open(): WebTab? = tab ?: withContext(Dispatchers.Main) {
        own ?: run {
            if (!budget.acquire(holder)) return@withContext null
            (context.applicationContext as WebOwner).webDevtools.enable(true)
            WebTab(context).also { t ->
                val m = context.resources.displayMetrics
                t.webView.measure(
                    View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY),
                )
                t.webView.layout(0, 0, m.widthPixels, m.heightPixels)
                own = t
            }
        }
    }

    /**
     * Ends the stack. The own tab is handed to [keep] when given (which then owns it and its
     * fate), otherwise destroyed; its budget slot is freed either way.
     */
    suspend fun close(keep: ((WebTab) -> Boolean)? = null) = withContext(Dispatchers.Main) {
        val t = own ?: return@withContext
        own = null
        budget.release(holder)
        if (keep == null || !keep(t)) t.destroy()
    }
}
