/*
 * Turns a tool name from a run record into the label the chat and capsule show.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.tool.ToolIndex

class ToolLabels(private val tools: ToolIndex) {
    /** The tool's own label, or the name itself for a tool this build does not know. */
    fun label(name: String): String = tools[name]?.label ?: name
}
