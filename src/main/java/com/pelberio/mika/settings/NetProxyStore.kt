/*
 * Keeps the app-wide proxy URL. It is stored encrypted in a private SharedPreferences file, since
 * it may carry a user name and password, and every change is handed to NetProxy.shared, which all
 * HTTP clients route through. The first get(context) loads the stored URL into NetProxy, so the
 * proxy is in effect from startup.
 */
package com.pelberio.mika.settings

import android.content.Context
import android.content.SharedPreferences
import com.pelberio.mika.core.net.NetProxy
import java.util.Base64

class NetProxyStore private constructor(
    private val prefs: SharedPreferences,
    private val cipher: KeyCipher = KeystoreKeyCipher("mika-net-proxy"),
) {
    init {
        NetProxy.shared.url = load()
    }

    /** The proxy in effect right now; null when connections go direct. */
    fun get(): String? = NetProxy.shared.url

    /** Reads the stored proxy URL; null when none is stored or it cannot be decrypted. */
    fun load(): String? {
        val encoded = prefs.getString(URL, null) ?: return null
        return runCatching { cipher.decrypt(Base64.getDecoder().decode(encoded)).toString(Charsets.UTF_8) }
            .getOrNull()
    }

    /** Stores [url] (null or blank removes the proxy) and applies it at once. */
    @Synchronized
    fun set(url: String?) {
        val value = url?.trim()?.takeIf { it.isNotEmpty() }
        val editor = prefs.edit()
        if (value == null) editor.remove(URL)
        else editor.putString(URL, Base64.getEncoder().encodeToString(cipher.encrypt(value.toByteArray())))
        check(editor.commit()) { "Cannot save proxy settings" }
        NetProxy.shared.url = value
    }

    companion object {
        private const val PREFS = "net_proxy"
        private const val URL = "url_encrypted"

        @Volatile private var instance: NetProxyStore? = null

        fun get(context: Context): NetProxyStore = instance ?: synchronized(this) {
            instance ?: NetProxyStore(
                context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ).also { instance = it }
        }
    }
}
