/*
 * Whether the app should bring up the phone setup guide: a task that found no helper requests
 * it, finishing setup clears it. guideSeen remembers (in SharedPreferences) that the user has
 * been through the guide once.
 */
package com.pelberio.mika.cap.phone.setup

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PhoneSetupPrompt(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _needed = MutableStateFlow(false)
    val needed: StateFlow<Boolean> = _needed.asStateFlow()

    fun request() {
        _needed.value = true
    }

    fun clear() {
        _needed.value = false
    }

    fun guideSeen(): Boolean = prefs.getBoolean(KEY_SEEN, false)

    fun markGuideSeen() {
        prefs.edit().putBoolean(KEY_SEEN, true).apply()
    }

    private companion object {
        const val PREFS = "phone_setup"
        const val KEY_SEEN = "guideSeen"
    }
}
