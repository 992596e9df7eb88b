/*
 * Ref stabilizing: the model keeps using the refs and snapshot id of a result it saw, and the
 * stabilizer answers with the ref and snapshot id the port knows now, or says why the ref no
 * longer stands for anything on the page.
 */
package com.pelberio.mika.core.uistate

/** Maps model-facing refs onto the port's current refs. */
fun interface RefStabilizer {
    /** Resolves [ref] as seen in snapshot [snapshotId], or in the latest snapshot when it is null. */
    fun resolve(ref: String, snapshotId: String?): Resolved
}

sealed interface Resolved {
    /** The element still exists; the port knows it as [portRef] in [portSnapshotId]. */
    data class Current(val portRef: String, val portSnapshotId: String) : Resolved

    /** The ref can no longer be used, for [cause]. */
    data class Stale(val cause: StaleCause) : Resolved
}

/** Why a ref went stale; [wire] is the cause a ref_expired reply carries. */
enum class StaleCause(val wire: String) {
    /** The snapshot id is not one this run produced, or it has been dropped. */
    UnknownSnapshot("unknown_snapshot"),

    /** The element is no longer on the page. */
    ElementGone("element_gone"),
}
