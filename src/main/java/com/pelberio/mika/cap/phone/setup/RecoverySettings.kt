/*
 * The user's consent to the recoveries phone services may run on their own, kept in
 * SharedPreferences as capability names and published as a RecoveryConsent flow.
 */
package com.pelberio.mika.cap.phone.setup

import android.content.Context
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.core.shell.RecoveryConsent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RecoverySettings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _consent = MutableStateFlow(read())
    val consent: StateFlow<RecoveryConsent> = _consent.asStateFlow()

    private fun read() = RecoveryConsent(
        prefs.getStringSet(KEY_ALLOWED, emptySet()).orEmpty()
            .mapNotNull { name -> RecoveryCapability.entries.firstOrNull { it.name == name } }.toSet(),
    )

    private companion object {
        const val PREFS = "phone_recovery"
        const val KEY_ALLOWED = "allowed"
    }
}
