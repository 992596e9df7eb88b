/*
 * Shows the Doubao credential fields, picking one of two layouts by the legacy flag. Each field
 * reads its text from the caller's MutableState and writes edits straight back, so the caller
 * holds every value.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.InputRow

@Composable
internal fun DoubaoSetupInputs(
    legacyState: MutableState<Boolean>,
    appIdState: MutableState<String>,
    tokenState: MutableState<String>,
    keyState: MutableState<String>,
) {
    if (legacyState.value) {
        // Legacy credentials: App ID + Access Token
        InputRow("App ID", appIdState.value, { appIdState.value = it }, tr(R.string.speech_doubao_enter_app), isFirst = true, labelWidth = 110.dp)
        InputRow("Access Token", tokenState.value, { tokenState.value = it }, tr(R.string.speech_doubao_enter_key), secret = true, labelWidth = 110.dp)
    } else {
        // Here the single API Key field carries isFirst itself. The hidden App ID and token values
        // stay in their states untouched.
        InputRow("API Key", keyState.value, { keyState.value = it }, tr(R.string.speech_doubao_enter_key), isFirst = true, secret = true, labelWidth = 110.dp)
    }
}
