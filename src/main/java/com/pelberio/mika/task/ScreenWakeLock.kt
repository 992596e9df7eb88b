/*
 * The system wake lock that keeps the screen on while a run works on the phone.
 */
package com.pelberio.mika.task

import android.content.Context
import android.os.PowerManager

/** 屏幕唤醒锁。 */
class ScreenWakeLock(context: Context) {
    @Suppress("DEPRECATION")
    private val lock = context.getSystemService(PowerManager::class.java)!!
        .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "Mika:task")
        .apply { setReferenceCounted(false) }

    fun acquire() = lock.acquire()

    fun release() { if (lock.isHeld) lock.release() }
}
