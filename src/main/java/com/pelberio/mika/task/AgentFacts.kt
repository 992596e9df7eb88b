/*
 * Builds the agent's per-turn ChannelFacts. App IDs come from the first element of each pair, and
 * both site sets are read from one registry on the IO dispatcher, one read after the other.
 */
package com.pelberio.mika.task

import com.pelberio.mika.cap.web.LazyWebPort
import com.pelberio.mika.cap.web.WebSites
import com.pelberio.mika.core.knowledge.ChannelFacts

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Assemble this turn's [ChannelFacts]: the set of launchable app IDs, two sets read from the
 * site registry off the main thread, and whether a web port is present.
 */
internal suspend fun TaskRun.agentFacts(
    apps: List<Pair<String, String>>,
    web: LazyWebPort?,
): ChannelFacts {
    // The registry is fetched once and shared by both IO reads below.
    val registry = WebSites.registry(service)
    return ChannelFacts(
        launchableApps = apps.map { it.first }.toSet(),
        siteKeys = withContext(Dispatchers.IO) { loadSiteSet(registry) },
        webAvailable = web != null,
        allowlistedSites = withContext(Dispatchers.IO) { loadWebFlags(registry) },
    )
}
