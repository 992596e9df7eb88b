/*
 * What onboarding remembers between launches: whether the model step was finished once, so a
 * later launch does not send the user through it again. Kept in SharedPreferences.
 */
package com.pelberio.mika.ui

import android.content.Context

class OnboardingState(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("onboarding", Context.MODE_PRIVATE)

    fun modelSetupDone(): Boolean = prefs.getBoolean(KEY_MODEL_DONE, false)

    fun markModelSetupDone() {
        prefs.edit().putBoolean(KEY_MODEL_DONE, true).apply()
    }

    private companion object {
        const val KEY_MODEL_DONE = "model_setup_done"
    }
}
