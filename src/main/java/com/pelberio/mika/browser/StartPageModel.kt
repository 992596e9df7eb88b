/*
 * What the start page and the history sheet list: each recent page as a row, a search shown by
 * its query and engine, any other page by its title and site name; and how long ago it was
 * opened, in short words.
 */
package com.pelberio.mika.browser

import com.pelberio.mika.R
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import com.pelberio.mika.i18n.tr

/** One row of the recent list. */
data class RecentItem(
    val url: String,
    val title: String,
    val subtitle: String,
    val search: Boolean,
    val openedAtMs: Long,
)

object StartPageModel {
    fun recentRows(pages: List<RecentPage>, siteName: (String) -> String, engines: List<SearchEngine>): List<RecentItem> =
        pages.map { p ->
            val search = engines.firstNotNullOfOrNull { e -> e.queryOf(p.url)?.let { it to e } }
            if (search != null) {
                RecentItem(p.url, search.first, search.second.name, true, p.openedAtMs)
            } else {
                val host = WebUrlPolicy.host(p.url)
                RecentItem(p.url, p.title.ifBlank { p.url }, host?.let(siteName) ?: p.url, false, p.openedAtMs)
            }
        }

    /** "now", "5m", "3h", "2d" or "4w" since [thenMs]. */
    fun relativeTime(thenMs: Long, nowMs: Long): String {
        val min = ((nowMs - thenMs).coerceAtLeast(0)) / 60_000
        return when {
            min < 1 -> tr(R.string.browser_age_now)
            min < 60 -> tr(R.string.browser_age_minutes, min)
            min < 60 * 24 -> tr(R.string.browser_age_hours, min / 60)
            min < 60 * 24 * 7 -> tr(R.string.browser_age_days, min / (60 * 24))
            else -> tr(R.string.browser_age_weeks, min / (60 * 24 * 7))
        }
    }
}
