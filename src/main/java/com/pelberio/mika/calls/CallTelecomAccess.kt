/*
 * Grants and checks the system access the AI phone needs: the phone permissions, and the
 * MANAGE_ONGOING_CALLS app op that lets Mika's in-call service see carrier calls as a companion.
 * prepare() reads the op's previous mode through the shell helper, keeps it in SharedPreferences
 * and allows the op; rollback() puts the saved mode back and forgets it. armed() is true while a
 * prepare is in force and access is ready.
 */
package com.pelberio.mika.calls

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.os.UserManager
import com.pelberio.mika.shell.IMikaShell

internal class CallTelecomAccess(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("mika_call_access", Context.MODE_PRIVATE)

    /** Android 12 or later, the primary user, and a device that can place carrier calls. */
    val supported: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            runCatching { app.getSystemService(UserManager::class.java)?.isSystemUser == true }.getOrDefault(false) &&
            app.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CALLING)

    fun hasPhonePermissions(): Boolean = PHONE_PERMISSIONS.all {
        app.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }

    /** Whether Android lets Mika manage ongoing calls right now. */
    fun ready(): Boolean = supported && hasPhonePermissions() && runCatching {
        app.getSystemService(AppOpsManager::class.java)
            ?.unsafeCheckOpNoThrow(OP, Process.myUid(), app.packageName) == AppOpsManager.MODE_ALLOWED
    }.getOrDefault(false)

    fun armed(): Boolean = prefs.contains(KEY_PREVIOUS_MODE) && ready()

    /** Null on success, otherwise the reason shown to the user. */
    fun prepare(shell: IMikaShell): String? {
        val package_ = app.packageName
        if (!prefs.contains(KEY_PREVIOUS_MODE)) {
            val output = runCatching { shell.exec("appops get $package_ MANAGE_ONGOING_CALLS") }.getOrNull()
                ?: return "内置助手无法读取通话管理权限"
            val previous = CallPolicy.previousAppOpMode(output) ?: return "无法确认通话管理权限的原有设置"
            if (!prefs.edit().putString(KEY_PREVIOUS_MODE, previous).commit()) return "无法保存通话管理权限的原有设置"
        }
        runCatching { shell.exec("appops set $package_ MANAGE_ONGOING_CALLS allow") }
            .getOrElse { return "内置助手无法授予通话管理权限" }
        return if (ready()) null else "Android 未授予通话管理权限"
    }

    /** Restores the mode saved by prepare; true when nothing is left to restore. */
    fun rollback(shell: IMikaShell?): Boolean {
        val previous = prefs.getString(KEY_PREVIOUS_MODE, null) ?: return true
        if (shell == null) return false
        val restored = runCatching {
            shell.exec("appops set ${app.packageName} MANAGE_ONGOING_CALLS $previous")
            val now = shell.exec("appops get ${app.packageName} MANAGE_ONGOING_CALLS")
            CallPolicy.previousAppOpMode(now) == previous
        }.getOrDefault(false)
        return restored && prefs.edit().remove(KEY_PREVIOUS_MODE).commit()
    }

    companion object {
        private const val OP = "android:manage_ongoing_calls"
        private const val KEY_PREVIOUS_MODE = "previous_manage_ongoing_calls_mode"
        private val PHONE_PERMISSIONS = listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE)
    }
}
