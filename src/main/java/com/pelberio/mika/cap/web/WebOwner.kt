/*
 * What the web capability needs from the application: the DevTools channel, the shared budget of
 * open tabs, the keeper of pages left open after a run, and the registry of sites with logins.
 * MikaApp implements it, so each piece is reached through the application context.
 */
package com.pelberio.mika.cap.web

import com.pelberio.mika.cap.web.cdp.WebDevtools

interface WebOwner {
    val webDevtools: WebDevtools
    val tabBudget: TabBudget
    val pageKeeper: PageKeeper
    val webSites: SiteRegistry
}
