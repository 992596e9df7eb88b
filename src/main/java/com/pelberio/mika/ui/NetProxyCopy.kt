/*
 * The network proxy row's text on the Advanced page: its title, the value shown at the row's end
 * and a subtitle telling whether the in-app browser follows the proxy.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.cap.web.WebProxy
import com.pelberio.mika.i18n.tr

object NetProxyCopy {
    val TITLE: String get() = tr(R.string.settings_net_proxy_title)

    /** The proxy URL, or the off label when none is set (a blank proxy counts as none). */
    fun value(netProxy: String): String = netProxy.ifBlank { tr(R.string.state_off) }

    /** Only a set proxy gets a subtitle, and then only while the browser mode is known. */
    fun subtitle(proxy: String, browser: WebProxy.Mode?): String? =
        if (proxy.isBlank()) null else when (browser) {
            WebProxy.Mode.Proxied -> tr(R.string.settings_net_proxy_proxied)
            WebProxy.Mode.Unsupported -> tr(R.string.settings_net_proxy_unsupported)
            WebProxy.Mode.Direct, null -> null
        }
}
