/*
 * One reading of a screen: the app or site on top, the screen size in pixels and the elements the
 * model can point at by ref. screenText flattens it into the text a recalled screenshot keeps.
 */
package com.pelberio.mika.core.uistate

data class UiSnapshot(
    val packageName: String?,
    val width: Int,
    val height: Int,
    val elements: List<UiElement>,
)

/** One element: the ref the model uses for it (such as @e3) and its shown name. */
data class UiElement(val ref: String, val name: String)

/** The shown names of the snapshot's elements, one per line, blank names left out. */
fun screenText(snapshot: UiSnapshot): String =
    snapshot.elements.map { it.name.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
