/*
 * What Mika sends to a channel peer. Every delivery has a stable id (used to deduplicate resends)
 * and the thread it belongs to.
 */
package com.pelberio.mika.core.run

/** 发往通道的消息。 */
sealed class Delivery {
    abstract val id: String
    abstract val threadId: String

    /** A question waiting for the peer; [askId] identifies it for replies. */
    data class Ask(
        override val id: String,
        override val threadId: String,
        val askId: String,
        val kind: Kind,
        val text: String,
    ) : Delivery() {
        enum class Kind { Input, Confirm }
    }

    /** The final answer of a run. */
    data class Result(
        override val id: String,
        override val threadId: String,
        val text: String,
        val title: String? = null,
    ) : Delivery()

    /** A short informational message. */
    data class Notice(override val id: String, override val threadId: String, val text: String) : Delivery()

    /** A progress line of a running task. */
    data class Progress(override val id: String, override val threadId: String, val text: String) : Delivery()

    /** An exported image, read back from [uri]; [size] bytes, checked against [sha256] when known. */
    data class Image(
        override val id: String,
        override val threadId: String,
        val uri: String,
        val size: Long,
        val sha256: String? = null,
    ) : Delivery()
}
