/*
 * The result of adding several library files to one draft, and that result paired with the
 * conversation it went to, as the batch result dialog shows it.
 */
package com.pelberio.mika.ui

/**
 * [added] files went into the draft, [duplicates] were already there, [overLimit] found no room and
 * [failed] names the files that could not be read. [unavailable] = the draft refused all of them.
 */
data class LibraryBatchOutcome(
    val added: Int,
    val duplicates: Int,
    val overLimit: Int,
    val failed: List<String>,
    val unavailable: Boolean = false,
) {
    /** Files now in the draft, whether added now or already there. */
    val accepted: Int get() = added + duplicates
}

data class LibraryBatchResult(val outcome: LibraryBatchOutcome, val targetId: String)
