/*
 * Shares one screen wake lock among runs: each lease keeps it held, and the lock is released when
 * the last lease is given back.
 */
package com.pelberio.mika.task

/** 共享的屏幕唤醒锁。 */
class SharedWakeLock(private val lock: ScreenWakeLock) {
    private var leases = 0

    @Synchronized
    fun lease(): WakeLockPort {
        if (leases++ == 0) lock.acquire()
        var released = false
        return WakeLockPort {
            synchronized(this) {
                if (!released) {
                    released = true
                    if (--leases == 0) lock.release()
                }
            }
        }
    }
}
