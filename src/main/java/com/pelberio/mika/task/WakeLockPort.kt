/*
 * A held lease on the screen wake lock; release() gives it back once.
 */
package com.pelberio.mika.task

/** 唤醒锁租约。 */
fun interface WakeLockPort {
    fun release()
}
