/*
 * One open tab as the tab switcher lists it: its id, title, address, host and whether it is the
 * tab on screen.
 */
package com.pelberio.mika.browser

data class BrowserTab(
    val id: String,
    val title: String,
    val url: String,
    val host: String?,
    val active: Boolean,
)
