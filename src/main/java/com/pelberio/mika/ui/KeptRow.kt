/*
 * The kept-page row of an exchange: the page still kept for its run, or the summary of the page
 * its saved turn kept (and whether that page was since closed).
 */
package com.pelberio.mika.ui

import com.pelberio.mika.cap.web.KeptPage

data class KeptRow(
    val summary: String,
    val page: KeptPage?,
    val closed: Boolean,
) {
    companion object {
        /** The row for [ex]: the live [kept] page of its run first, else its saved summary; null when neither. */
        fun of(ex: Exchange, kept: KeptPage?): KeptRow? = when {
            kept != null && ex.runId != null && kept.runId == ex.runId -> KeptRow(kept.host, kept, false)
            ex.keptPage != null -> KeptRow(ex.keptPage, null, ex.keptPageClosed != null)
            else -> null
        }
    }
}
