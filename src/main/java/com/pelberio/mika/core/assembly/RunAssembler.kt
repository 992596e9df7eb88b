/*
 * Puts one run's tool dispatcher together. Each provider whose id the run spec grants (all of them
 * when the spec grants no list) opens its capability; capabilities that report Unavailable are
 * dropped. The general tools come first, then each capability's tools in provider order, and a
 * read-only run keeps only the tools that read. The run's ToolContext is made here and every kept
 * capability's onTaskStart runs on it before the dispatcher exists, so no tool can run first. The
 * legacy tables resolve old names against exactly the tools of this run.
 */
package com.pelberio.mika.core.assembly

import com.pelberio.mika.core.capability.CapabilityStatus
import com.pelberio.mika.core.general.GeneralGroup
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.tool.LegacyNames
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.ToolIndex

/** Builds dispatchers from [providers], which are consulted in list order. */
class RunAssembler(private val providers: List<CapabilityProvider>) {
    fun assemble(
        spec: RunSpec,
        ctx: ToolConfig,
        stableRefs: Boolean,
        formerPrefix: Map<String, String>,
        renamed: Map<String, String>,
        retired: Map<String, String>,
        moved: Map<String, List<String>>,
    ): ToolDispatcher {
        val granted = spec.capabilities
        val capabilities = providers
            .filter { granted == null || it.id in granted }
            .map { it.open(spec) }
            .filter { it.status() == CapabilityStatus.Available }
        val tools = (GeneralGroup.tools + capabilities.flatMap { it.tools() })
            .filter { !spec.readOnly || it.risk == Risk.Read }
        val context = ToolContext(ctx)
        capabilities.forEach { it.onTaskStart(context) }
        return ToolDispatcher(
            tools = tools,
            ctx = context,
            legacy = LegacyNames(ToolIndex(tools), formerPrefix, renamed, retired, moved),
        )
    }
}
