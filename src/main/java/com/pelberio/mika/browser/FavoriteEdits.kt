/*
 * The user's own changes to the favourites: the hosts they added (in order) and the hosts they
 * removed. Sites Mika holds a login for are favourites unless removed.
 */
package com.pelberio.mika.browser

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteEdits(val added: List<String> = emptyList(), val removed: List<String> = emptyList())
