/*
 * Looks tools up by name. A name that is not a current tool is passed to resolve, which may map
 * an older name onto its current one, so names from older records still find their tool.
 */
package com.pelberio.mika.core.tool

class ToolIndex(tools: List<AgentTool>, private val resolve: (String) -> String? = { null }) {
    private val byName: Map<String, AgentTool> = tools.associateBy { it.def.name }

    /** Every current tool name. */
    val names: Set<String> get() = byName.keys

    operator fun get(name: String): AgentTool? = byName[name] ?: resolve(name)?.let(byName::get)

    operator fun contains(name: String): Boolean = name in byName

    /** The current name of the tool for [verb], or null when no tool has it. */
    fun nameOf(verb: Verb): String? = byName.values.firstOrNull { it.verb == verb }?.def?.name
}
