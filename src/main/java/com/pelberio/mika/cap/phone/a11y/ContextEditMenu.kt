/*
 * The text-editing menu that pops up over a selected field (cut, copy, paste, ...), described by
 * the labels its paste entry may carry in the languages in use, and the test whether a node is
 * that paste entry.
 */
package com.pelberio.mika.cap.phone.a11y

import android.view.accessibility.AccessibilityNodeInfo

class ContextEditMenu(
    /** Lower-cased labels of the paste entry. */
    val pasteLabels: Set<String>,
)

/** Whether this node is the paste entry of [menu], by its view id or its label. */
internal fun AccessibilityNodeInfo.isPaste(menu: ContextEditMenu): Boolean {
    if (viewIdResourceName?.substringAfterLast('/')?.equals("paste", ignoreCase = true) == true) return true
    val label = (text ?: contentDescription)?.toString()?.trim()?.lowercase() ?: return false
    return label in menu.pasteLabels
}
