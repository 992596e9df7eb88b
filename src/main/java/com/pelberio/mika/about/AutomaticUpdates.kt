/*
 * Automatic updates: while enabled (a switch kept in SharedPreferences), a newer release offered
 * by the update check has its APK downloaded in the background, and once the file is there the
 * release is published as ready so the app can offer to install it. Dismissing a ready release
 * remembers its version, so that release is not offered again.
 */
package com.pelberio.mika.about

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AutomaticUpdates(context: Context, private val updater: ApkUpdater) {
    private val prefs = context.applicationContext.getSharedPreferences("automatic_updates", Context.MODE_PRIVATE)

    private val _enabled = MutableStateFlow(prefs.getBoolean(KEY_ENABLED, false))
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    private val _ready = MutableStateFlow<ReleaseInfo?>(null)
    /** A downloaded release waiting to be installed. */
    val ready: StateFlow<ReleaseInfo?> = _ready.asStateFlow()

    fun setEnabled(on: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, on).apply()
        _enabled.value = on
        if (!on) _ready.value = null
    }

    /** Hides [release] and does not offer it again. */
    fun dismiss(release: ReleaseInfo) {
        prefs.edit().putString(KEY_DISMISSED, release.version).apply()
        if (_ready.value?.version == release.version) _ready.value = null
    }

    /**
     * Takes the update the check found: when enabled and not dismissed, downloads its APK in this
     * coroutine and publishes it as ready.
     */
    suspend fun offer(release: ReleaseInfo?) {
        if (release?.apkUrl == null || !_enabled.value) return
        if (prefs.getString(KEY_DISMISSED, null) == release.version) return
        if (updater.fetch(release) && _enabled.value) _ready.value = release
    }

    private companion object {
        const val KEY_ENABLED = "enabled"
        const val KEY_DISMISSED = "dismissed"
    }
}
