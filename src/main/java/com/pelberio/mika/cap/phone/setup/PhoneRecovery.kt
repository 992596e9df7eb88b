/*
 * Watches Mika's accessibility service (enabled in settings, running) and brings it back through
 * the helper shell when Android turned it off while the user had it on, if the user consented to
 * that recovery. Also unpairs the built-in shell on the user's request. accessibility republishes
 * on every settings change and every service start or stop.
 */
package com.pelberio.mika.cap.phone.setup

import android.content.ComponentName
import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.pelberio.mika.a11y.MikaAccessibilityService
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.shell.HelperHub
import com.pelberio.mika.core.shell.AccessibilityRepair
import com.pelberio.mika.core.shell.BuiltinShellControl
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.core.shell.RecoveryConsent
import com.pelberio.mika.core.shell.ShellCommandRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class PhoneRecovery(
    context: Context,
    private val hub: HelperHub,
    private val shell: BuiltinShellControl,
    private val consent: () -> RecoveryConsent,
) {
    /** The service as settings and the running instance show it. */
    data class AccessibilityHealth(val enabled: Boolean, val running: Boolean)

    private val app = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val component = ComponentName(app, MikaAccessibilityService::class.java)

    private val _accessibility = MutableStateFlow(read())
    val accessibility: StateFlow<AccessibilityHealth> = _accessibility.asStateFlow()

    val accessibilityRepair = AccessibilityRepair(
        component.flattenToString(),
        object : ShellCommandRunner {
            override suspend fun exec(command: String): String = hub.runShell(command)
        },
    )

    private val settingsChanged = MutableStateFlow(0)
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        started = true
        app.contentResolver.registerContentObserver(
            Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), false,
            object : ContentObserver(Handler(Looper.getMainLooper())) {
                override fun onChange(selfChange: Boolean) {
                    settingsChanged.value += 1
                }
            },
        )
        scope.launch {
            combine(ScreenAccessibility.instance, settingsChanged, hub.shell) { _, _, s -> s }.collect { s ->
                val before = _accessibility.value
                val now = read()
                _accessibility.value = now
                // Remembers that the user had it on, so only a service Android turned off is
                // brought back. Turned off while this process was watching means the user chose it.
                if (now.enabled) prefs.edit().putBoolean(KEY_WANTED, true).apply()
                else if (before.enabled) prefs.edit().putBoolean(KEY_WANTED, false).apply()
                if (!now.enabled && s != null && prefs.getBoolean(KEY_WANTED, false) &&
                    consent().wants(RecoveryCapability.Accessibility)
                ) {
                    accessibilityRepair.repair()
                }
            }
        }
    }

    /** Forgets the built-in shell's pairing. */
    suspend fun unpair() {
        shell.unpair()
    }

    private fun read(): AccessibilityHealth {
        val flat = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        val enabled = flat.orEmpty().split(':').mapNotNull { ComponentName.unflattenFromString(it.trim()) }
            .any { it == component }
        return AccessibilityHealth(enabled, ScreenAccessibility.instance.value != null)
    }

    private companion object {
        const val PREFS = "phone_recovery_state"
        const val KEY_WANTED = "accessibilityWanted"
    }
}
