/*
 * Adapts isPaste into a predicate bound to one menu, so node searches can take it as a filter.
 */
package com.pelberio.mika.cap.phone.a11y

import android.view.accessibility.AccessibilityNodeInfo

/**
 * Whether a node is the paste entry of [menu].
 */
internal class PasteNodeFilter(private val menu: ContextEditMenu) : (AccessibilityNodeInfo) -> Boolean {
    override fun invoke(node: AccessibilityNodeInfo): Boolean = node.isPaste(menu)
}
