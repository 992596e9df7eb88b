/*
 * The app-wide network proxy. The user's proxy URL (http://, https://, socks:// or socks5://, with
 * optional user:password) is held in `url`; every client made by `client` routes through whatever
 * proxy is configured at the moment each connection is opened, and answers HTTP proxy 407
 * challenges with the URL's credentials. SOCKS credentials go through the JVM-wide Authenticator
 * that installSocksAuth registers. failure tells proxy problems apart from ordinary network errors.
 */
package com.pelberio.mika.core.net

import java.io.IOException
import java.net.Authenticator
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.PasswordAuthentication
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLDecoder
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

class NetProxy {
    /** The configured proxy URL; null or blank means direct connections. */
    @Volatile var url: String? = null

    /** The parsed form of [url]; null when none is set or it does not parse. */
    private class Target(val type: Proxy.Type, val host: String, val port: Int,
                        val user: String?, val password: String?) {
        val proxy: Proxy get() = Proxy(type, InetSocketAddress.createUnresolved(host, port))
    }

    private fun target(): Target? {
        val raw = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        val host = uri.host ?: return null
        val (type, defaultPort) = when (uri.scheme?.lowercase()) {
            "http" -> Proxy.Type.HTTP to 80
            "https" -> Proxy.Type.HTTP to 443
            "socks", "socks5" -> Proxy.Type.SOCKS to 1080
            else -> return null
        }
        val info = uri.rawUserInfo?.split(':', limit = 2)
        fun decode(s: String?) = s?.let { URLDecoder.decode(it, "UTF-8") }
        return Target(type, host, uri.port.takeIf { it > 0 } ?: defaultPort,
            decode(info?.getOrNull(0)), decode(info?.getOrNull(1)))
    }

    /** Chooses the current proxy per connection, so a changed setting applies without new clients. */
    private val selector = object : ProxySelector() {
        override fun select(uri: URI?): List<Proxy> = listOf(target()?.proxy ?: Proxy.NO_PROXY)
        override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
    }

    /** Builds a client from [builder] that goes through the configured proxy. */
    fun client(builder: OkHttpClient.Builder = OkHttpClient.Builder()): OkHttpClient =
        builder
            .proxySelector(selector)
            .proxyAuthenticator { _, response ->
                val t = target()
                // Gives up after one rejected attempt, so OkHttp returns the 407 instead of looping.
                if (t?.user == null || response.request.header("Proxy-Authorization") != null) null
                else response.request.newBuilder()
                    .header("Proxy-Authorization", Credentials.basic(t.user, t.password.orEmpty()))
                    .build()
            }
            .build()

    /** Registers the JVM Authenticator that hands SOCKS proxies the configured credentials. */
    fun installSocksAuth() {
        Authenticator.setDefault(object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication? {
                val t = target() ?: return null
                if (t.type != Proxy.Type.SOCKS || t.user == null) return null
                // Only the proxy itself is answered, never an unrelated server asking for a login.
                if (requestingHost != null && !requestingHost.equals(t.host, ignoreCase = true)) return null
                return PasswordAuthentication(t.user, t.password.orEmpty().toCharArray())
            }
        })
    }

    companion object {
        val shared = NetProxy()

        /**
         * Classifies [e] from a request to [url] on [http]: null when no proxy was in use for that
         * URL, otherwise AuthFailed for a credentials problem and Unreachable when the proxy
         * refused or timed out the connection. Other errors behind a working proxy return null.
         */
        fun failure(http: OkHttpClient, url: HttpUrl, e: IOException): ProxyFailure? {
            val proxy = http.proxy ?: http.proxySelector.select(url.toUri()).firstOrNull()
            if (proxy == null || proxy.type() == Proxy.Type.DIRECT) return null
            val text = generateSequence<Throwable>(e) { it.cause }.mapNotNull { it.message }
                .joinToString(" ").lowercase()
            return when {
                "auth" in text || "407" in text -> ProxyFailure.AuthFailed
                e is ConnectException || "socks" in text || "proxy" in text ||
                    (e is SocketTimeoutException && "connect" in text) -> ProxyFailure.Unreachable
                else -> null
            }
        }
    }
}
