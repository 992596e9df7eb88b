/*
 * Entry points to the site logins from anywhere with a Context: the app's site registry, and the
 * logout of one site or of all. Logging out drops the site's cookies from the WebView cookie store
 * together with its registry entry; logging out of everything clears all cookies and storage.
 */
package com.pelberio.mika.cap.web

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage

object WebSites {
    fun registry(context: Context): SiteRegistry = (context.applicationContext as WebOwner).webSites

    fun login(context: Context): Logins = Logins(registry(context))

    fun logoutAll(context: Context) {
        CookieManager.getInstance().removeAllCookies(null)
        WebStorage.getInstance().deleteAllData()
        registry(context).clear()
    }

    /** The logins of the registry's sites. */
    class Logins(private val registry: SiteRegistry) {
        /** Expires every cookie the store holds for [host] and forgets the site. */
        fun logout(host: String) {
            val cookies = CookieManager.getInstance()
            for (url in listOf("https://$host", "https://www.$host", "http://$host")) {
                val names = cookies.getCookie(url)?.split(';')?.map { it.substringBefore('=').trim() }.orEmpty()
                for (name in names.filter { it.isNotEmpty() }) {
                    cookies.setCookie(url, "$name=; Max-Age=0; Path=/")
                    cookies.setCookie(url, "$name=; Max-Age=0; Path=/; Domain=.$host")
                }
            }
            cookies.flush()
            WebStorage.getInstance().deleteOrigin("https://$host")
            registry.remove(host)
        }
    }
}
