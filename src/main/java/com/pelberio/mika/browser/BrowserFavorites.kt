/*
 * The start page's favourites: every site Mika holds a login for, plus the hosts the user added,
 * less the ones they removed. Only the user's edits are stored (browser/favorites.json); edits is
 * null until the user made any. combine, loggedIn and contains work the shown list out.
 */
package com.pelberio.mika.browser

import com.pelberio.mika.cap.web.SiteEntry
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.nullable

class BrowserFavorites(dir: File) {
    private val state = JsonState(File(dir, "favorites.json"), FavoriteEdits.serializer().nullable, null)
    val edits: StateFlow<FavoriteEdits?> = state.flow

    fun add(host: String) = state.update { e ->
        val cur = e ?: FavoriteEdits()
        FavoriteEdits(cur.added.filter { it != host } + host, cur.removed - host)
    }

    fun remove(host: String) = state.update { e ->
        val cur = e ?: FavoriteEdits()
        FavoriteEdits(cur.added - host, cur.removed.filter { it != host } + host)
    }

    companion object {
        /** The logged-in sites first, then the added hosts, without the removed ones. */
        fun combine(edits: FavoriteEdits?, sites: List<SiteEntry>): List<FavoriteSite> {
            val removed = edits?.removed.orEmpty().toSet()
            val hosts = (sites.map { it.host } + edits?.added.orEmpty()).distinct().filter { it !in removed }
            return hosts.map { FavoriteSite(it, loggedIn(sites, it)) }
        }

        fun loggedIn(sites: List<SiteEntry>, host: String): Boolean = sites.any { it.host == host }

        fun contains(favorites: List<FavoriteSite>, host: String): Boolean = favorites.any { it.host == host }
    }
}
