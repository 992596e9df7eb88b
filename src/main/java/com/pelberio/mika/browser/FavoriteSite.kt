/*
 * A site on the start page's favourites: its host and whether Mika holds a login for it.
 */
package com.pelberio.mika.browser

data class FavoriteSite(val host: String, val loggedIn: Boolean)
