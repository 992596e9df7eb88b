/*
 * The composer's attachment tray: at most MAX files, each uri once. add appends what fits and
 * counts what did not; toggle takes a file off or puts it on, reporting a full tray.
 */
package com.pelberio.mika.ui

object AttachTray {
    /** The most attachments one message carries. */
    const val MAX = 9

    /** The tray after a toggle, and whether the file was refused because the tray is full. */
    data class Toggle(val items: List<PendingAttachment>, val full: Boolean)

    /**
     * [added] appended to [items] in order; a uri already present is skipped, and files past MAX
     * are left out. Returns the tray and how many files were left out.
     */
    fun add(items: List<PendingAttachment>, added: List<PendingAttachment>): Pair<List<PendingAttachment>, Int> {
        val out = items.toMutableList()
        var dropped = 0
        for (a in added) {
            when {
                out.any { it.uri == a.uri } -> Unit
                out.size >= MAX -> dropped++
                else -> out += a
            }
        }
        return out to dropped
    }

    /** Removes [item] when its uri is in the tray, else adds it when there is room. */
    fun toggle(items: List<PendingAttachment>, item: PendingAttachment): Toggle = when {
        items.any { it.uri == item.uri } -> Toggle(items.filterNot { it.uri == item.uri }, false)
        items.size >= MAX -> Toggle(items, true)
        else -> Toggle(items + item, false)
    }
}
