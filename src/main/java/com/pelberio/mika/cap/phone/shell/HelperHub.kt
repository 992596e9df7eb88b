/*
 * The app side of the privileged helper: publishes the helper's IMikaShell once it has attached,
 * issues the one-time launch nonce a starting helper must bring back, keeps the restore wish the
 * helper reads when it restarts the app, and runs shell commands through the helper. A dead
 * helper binder clears the published shell. The helper process itself (HelperMain, attaching
 * through the provider with attach()) is the device part and is not in this build, so shell
 * stays null until one attaches.
 */
package com.pelberio.mika.cap.phone.shell

import android.content.Context
import com.pelberio.mika.core.shell.RestoreWish
import com.pelberio.mika.shell.IMikaShell
import java.io.IOException
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class HelperHub(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _shell = MutableStateFlow<IMikaShell?>(null)
    val shell: StateFlow<IMikaShell?> = _shell.asStateFlow()

    /** The nonce the next launched helper must present; null once used or forgotten. */
    @Volatile
    private var nonce: String? = null

    /** A fresh one-time nonce for a helper launch, replacing any earlier one. */
    @Synchronized
    fun issueLaunchNonce(): String {
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return bytes.joinToString("") { "%02x".format(it) }.also { nonce = it }
    }

    /** A started helper hands over its shell with the launch nonce; false when it is not the pending one. */
    @Synchronized
    fun attach(helper: IMikaShell, launchNonce: String): Boolean {
        if (nonce == null || nonce != launchNonce) return false
        nonce = null
        _shell.value = helper
        return true
    }

    /** Drops the helper and any pending nonce. */
    @Synchronized
    fun forget() {
        nonce = null
        _shell.value = null
    }

    /** Drops the published helper when its binder has died. */
    fun dropIfDead() {
        val s = _shell.value ?: return
        if (!s.asBinder().isBinderAlive) _shell.compareAndSet(s, null)
    }

    /** Runs [command] through the helper; throws when no helper is attached. */
    suspend fun runShell(command: String): String {
        val s = _shell.value ?: throw IOException("phone helper is not connected")
        return withContext(Dispatchers.IO) { s.exec(command) }
    }

    /** What the helper should bring back when it restarts the app. */
    var restoreWish: RestoreWish
        get() = RestoreWish.fromFlags(prefs.getInt(KEY_RESTORES, 0))
        set(value) {
            prefs.edit().putInt(KEY_RESTORES, value.flags).apply()
        }

    private companion object {
        const val PREFS = "helper_hub"
        const val KEY_RESTORES = "restores"
    }
}
