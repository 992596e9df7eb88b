/*
 * The page the user's browser shows: its address, title, loading progress, history flags,
 * whether it asks for the desktop site, and the host it was opened to log in to (null for an
 * ordinary page).
 */
package com.pelberio.mika.browser

data class BrowserPage(
    val url: String,
    val title: String,
    val loading: Boolean,
    val progress: Int,
    val canGoBack: Boolean,
    val canGoForward: Boolean,
    val desktop: Boolean,
    val loginFor: String?,
)
