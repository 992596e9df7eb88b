/*
 * What the agent can reach in this turn: the apps it may launch, the web sites it knows, whether
 * a web port exists, and the sites the user allowlisted.
 */
package com.pelberio.mika.core.knowledge

data class ChannelFacts(
    val launchableApps: Set<String>,
    val siteKeys: Set<String>,
    val webAvailable: Boolean,
    val allowlistedSites: Set<String>,
)
