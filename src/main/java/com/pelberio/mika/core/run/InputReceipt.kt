/*
 * What became of one input sent to a run's inbox: taken by the loop, or turned away because the
 * loop was not waiting for it or has ended.
 */
package com.pelberio.mika.core.run

/** 输入回执；只有 Accepted 算送达。 */
enum class InputReceipt {
    Accepted,
    /** The loop is not waiting for this kind of input, or for another ask. */
    NotWaiting,
    /** The run has ended or handed its leftovers off. */
    Closed,
}
