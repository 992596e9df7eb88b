/*
 * Adapts ToolLabels into a plain String-to-String function that maps a tool name to its label.
 */
package com.pelberio.mika.task

import com.pelberio.mika.ui.ToolLabels

/**
 * A tool-name label from [ToolLabels] for [TaskRun].
 */
private class ToolLabelFunction(private val labels: ToolLabels) : (String) -> String {
    override operator fun invoke(text: String): String = labels.label(text)
}
