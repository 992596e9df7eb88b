/*
 * The URL rules the browser and the web tools share: which schemes a page may be opened with, the
 * host of a URL, and how typed text becomes a URL (a bare domain gets https://). Anything that is
 * not http(s) or about:blank is refused, so file:, content: and javascript: links never load.
 */
package com.pelberio.mika.core.cap.web

import java.net.IDN
import java.net.URI

object WebUrlPolicy {
    private val SCHEMES = setOf("http", "https")
    private val DOMAIN = Regex("""^(localhost|[\p{L}\p{N}-]+(\.[\p{L}\p{N}-]+)+)(:\d{1,5})?([/?#].*)?$""")

    /** The lower-case host of [url], or null when it has none or does not parse. */
    fun host(url: String): String? =
        runCatching { URI(url.trim()).host }.getOrNull()?.lowercase()?.removePrefix("www.")?.takeIf { it.isNotEmpty() }

    /** True when a page may be opened at [url]. */
    fun allowed(url: String): Boolean {
        val u = url.trim()
        if (u == "about:blank") return true
        val uri = runCatching { URI(u) }.getOrNull() ?: return false
        return uri.scheme?.lowercase() in SCHEMES && !uri.host.isNullOrEmpty()
    }

    /**
     * The URL [input] names: itself when it is an allowed URL, https:// plus it (host in ASCII form)
     * when it looks like a domain, otherwise null (the caller searches for it instead).
     */
    fun urlOf(input: String): String? {
        val t = input.trim()
        if (t.isEmpty() || t.any { it.isWhitespace() }) return null
        if (t.contains("://") || t == "about:blank") return t.takeIf(::allowed)
        val m = DOMAIN.matchEntire(t) ?: return null
        val ace = runCatching { IDN.toASCII(m.groupValues[1]) }.getOrNull() ?: return null
        return "https://$ace${t.substring(m.groupValues[1].length)}".takeIf(::allowed)
    }
}
