/*
 * Where a branched conversation came from: its source conversation, the turn it was cut at,
 * whether the cut falls after that turn, and when it was made.
 */
package com.pelberio.mika.chat

data class BranchOrigin(
    val sourceId: String,
    val turn: Int,
    val afterTurn: Boolean,
    val atMs: Long,
)
