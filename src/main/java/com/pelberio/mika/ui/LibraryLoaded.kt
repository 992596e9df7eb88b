package com.pelberio.mika.ui

/**
 * The result of a library scan handed back to the panel: the assembled rows, the id→title map used to
 * resolve conversation titles, whether the listing is only partial, and whether the scan [failed].
 * [rows] is empty both when the library is genuinely empty and when the scan failed.
 */
internal data class LibraryLoaded(
    val rows: List<LibraryRow>,
    val titles: Map<String, String>,
    val partial: Boolean,
    val failed: Boolean = false,
)
