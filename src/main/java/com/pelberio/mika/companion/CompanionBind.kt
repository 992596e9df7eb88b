/*
 * Pulls a bind token beginning with pbind_ out of pasted text. It accepts a bare token, a link
 * carrying it in the t parameter, or a link ending with it as a path segment, and returns null
 * when none match.
 */
package com.pelberio.mika.companion

import android.net.Uri

object CompanionBind {
    const val WORKBENCH_URL = "https://www.companion-hub.example/"

    fun parseToken(raw: String): String? {
        val s = raw.trim()
        // A bare token is cut at its first whitespace, so text pasted after it is dropped.
        if (s.startsWith("pbind_")) return s.takeWhile { !it.isWhitespace() }
        Regex("[?&]t=(pbind_[^&\\s#]+)").find(s)?.let { return it.groupValues[1] }
        // Fall back to the "t" query parameter, then the last path segment.
        val uri = runCatching { Uri.parse(s) }.getOrNull() ?: return null
        uri.getQueryParameter("t")?.trim()?.takeIf { it.startsWith("pbind_") }?.let { return it }
        uri.lastPathSegment?.trim()?.takeIf { it.startsWith("pbind_") }?.let { return it }
        return null
    }
}
