/*
 * The phone side of DeviceAccess: reads whether the screen is on and the keyguard locked, wakes
 * the screen with a short wake lock, and unlocks only what needs no credential. Everything beyond
 * reading the state is gated by the phone's own remote wake/unlock switch, kept in the
 * device_access preferences; a failed unlock blocks further attempts until the switch is set
 * again. The shell lambda gives the bound shell helper, needed to dismiss an insecure keyguard.
 */
package com.pelberio.mika.device

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager
import com.pelberio.mika.core.device.DeviceAccess
import com.pelberio.mika.core.device.DeviceResult
import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.delay

class AndroidDeviceAccess(
    context: Context,
    private val shell: () -> IMikaShell?,
) : DeviceAccess {
    private val context = context.applicationContext
    private val prefs = this.context.getSharedPreferences("device_access", Context.MODE_PRIVATE)
    private val power get() = context.getSystemService(PowerManager::class.java)
    private val keyguard get() = context.getSystemService(KeyguardManager::class.java)

    /** The port remote callers and the task gate use. */
    val access: DeviceAccess get() = this

    /** The phone's remote wake/unlock switch; setting it clears an earlier block. */
    var remoteUnlock: Boolean
        get() = prefs.getBoolean(KEY_REMOTE, false)
        set(on) { prefs.edit().putBoolean(KEY_REMOTE, on).putBoolean(KEY_BLOCKED, false).apply() }

    override suspend fun state(): DeviceResult = result("ok", "Current phone state.")

    override suspend fun wake(): DeviceResult {
        if (!remoteUnlock) return result("disabled", "Remote wake/unlock is off in Mika on the phone.")
        wakeScreen()
        return result("ok", "The screen is on.")
    }

    override suspend fun unlock(authorized: () -> Boolean): DeviceResult {
        if (!remoteUnlock) return result("disabled", "Remote wake/unlock is off in Mika on the phone.")
        if (prefs.getBoolean(KEY_BLOCKED, false)) {
            return result("blocked", "An earlier unlock failed; turn remote unlock on again on the phone.")
        }
        wakeScreen()
        if (!locked()) return result("ok", "The phone is unlocked.")
        // A PIN, pattern or password can only be entered by the person holding the phone.
        if (keyguard?.isDeviceSecure == true) {
            return result("locked", "The phone is protected by a credential; unlock it on the phone.")
        }
        if (!authorized()) return result("locked", "Unlocking was not authorized.")
        val helper = shell() ?: return result("locked", "The shell helper is not connected.")
        runCatching { helper.exec("wm dismiss-keyguard") }
        delay(SETTLE_MS)
        if (locked()) {
            prefs.edit().putBoolean(KEY_BLOCKED, true).apply()
            return result("locked", "The phone stayed locked.")
        }
        return result("ok", "The phone is unlocked.")
    }

    private fun locked(): Boolean = keyguard?.isKeyguardLocked == true

    @Suppress("DEPRECATION")
    private suspend fun wakeScreen() {
        if (power?.isInteractive == true) return
        val lock = power?.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "Mika:device",
        ) ?: return
        lock.acquire(WAKE_MS)
        delay(SETTLE_MS)
    }

    private fun result(status: String, message: String) = DeviceResult(
        status = status,
        message = message,
        screenOn = power?.isInteractive == true,
        locked = locked(),
        remoteUnlock = remoteUnlock,
    )

    private companion object {
        const val KEY_REMOTE = "remote_unlock"
        const val KEY_BLOCKED = "blocked"
        const val WAKE_MS = 10_000L
        const val SETTLE_MS = 600L
    }
}
