/*
 * The callbacks of the speech picker: pick an engine or a provider's speech model, open, save,
 * use or clear the Doubao service, and open or restore the live FunASR/Bailian service.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.voice.SpeechChoice

class SpeechPickActions(
    val pick: (SpeechChoice) -> Unit,
    val pickModel: (providerId: String, model: String) -> Unit,
    val openDoubao: () -> Unit,
    /** apiKey, appId, accessKey, resource id. */
    val saveDoubao: (String, String, String, String) -> Unit,
    val useDoubao: (resource: String) -> Unit,
    val clearDoubao: () -> Unit,
    val openFunAsr: () -> Unit,
    val useFunAsr: () -> Unit,
)
