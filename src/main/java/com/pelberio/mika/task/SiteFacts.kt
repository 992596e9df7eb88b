/*
 * The two site sets the agent's channel facts take from the site registry: every site Mika knows,
 * and the sites the user is logged in to, which the agent may use without asking.
 */
package com.pelberio.mika.task

import com.pelberio.mika.cap.web.SiteRegistry

/** Hosts of every site in the registry. */
internal fun loadSiteSet(registry: SiteRegistry): Set<String> =
    registry.entries.value.map { it.host }.toSet()

/** Hosts the user logged in to. */
internal fun loadWebFlags(registry: SiteRegistry): Set<String> =
    registry.entries.value.filter { it.loggedInAt > 0 }.map { it.host }.toSet()
