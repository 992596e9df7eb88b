/*
 * The settings dialogs the call workspace can open, and CallSettingsDialog, which draws the open
 * one: the voice service key, the greeting and voice, the callers Mika answers, and the numbers
 * that always ring through. Config edits are saved through the shared save helper; the key goes to
 * the settings store on the IO dispatcher. A dialog closes only after its write succeeded, and a
 * failure shows as the workspace's feedback.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.calls.CallActionResult
import com.pelberio.mika.calls.CallConfig
import com.pelberio.mika.calls.CallRuntime
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaSwitch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * Each value names one dialog that CallSettingsDialog draws; the caller holds which one is open.
 */
internal enum class CallDialog { Credentials, Profile, Rules, Bypass }

/**
 * settingsBusy and feedback belong to the caller and are written here, so the workspace sees busy
 * state and errors from any dialog.
 */
@Composable
internal fun CallSettingsDialog(
    dialog: CallDialog,
    config: CallConfig,
    runtime: CallRuntime,
    scope: CoroutineScope,
    failureText: String,
    settingsBusy: MutableState<Boolean>,
    feedback: MutableState<CallActionResult?>,
    onDismiss: () -> Unit,
) {
    // Saves one config change and closes the dialog once it is stored.
    fun saveConfig(change: (CallConfig) -> CallConfig) {
        // The save runs in the caller's scope. save reports success as true, and only then does
        // the dialog close; otherwise it stays open with the edits in place.
        scope.launch {
            if (save(failureText, settingsBusy, runtime, feedback, change)) onDismiss()
        }
    }
    when (dialog) {
        CallDialog.Credentials -> {
            // The credential fields always start empty and are never filled from the store, so
            // stored keys are not shown again.
            var apiKey by rememberSaveable { mutableStateOf("") }
            var appId by rememberSaveable { mutableStateOf("") }
            var accessKey by rememberSaveable { mutableStateOf("") }
            // Save stays disabled while any settings write is running.
            CallEditDialog(CallsCopy.CREDENTIALS, !settingsBusy.value, onDismiss, onSave = {
                scope.launch {
                    // A second tap launched before busy was set is dropped here.
                    if (settingsBusy.value) return@launch
                    // busy is set before the write and cleared in finally, so Save re-enables
                    // after success, failure or cancellation.
                    settingsBusy.value = true
                    // Feedback from an earlier attempt is cleared before this one starts.
                    feedback.value = null
                    try {
                        // The settings store is written on the IO dispatcher. The arguments go in
                        // the order appId, accessKey, apiKey, which is not the order of the fields
                        // on screen.
                        withContext(Dispatchers.IO) { runtime.settings.saveCredentials(appId, accessKey, apiKey) }
                        // The runtime is refreshed after the write returns, and the dialog closes
                        // only if neither call threw.
                        runtime.refresh()
                        onDismiss()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // A failure without a message falls back to the caller's failureText.
                        feedback.value = CallActionResult(false, error.message ?: failureText)
                    } finally {
                        settingsBusy.value = false
                    }
                }
            }) {
                // The three keys use masked single-line fields; the note below them explains what
                // they are for.
                CallSecretField(CallsCopy.API_KEY, apiKey) { apiKey = it }
                CallSecretField(CallsCopy.APP_ID, appId) { appId = it }
                CallSecretField(CallsCopy.ACCESS_KEY, accessKey) { accessKey = it }
                FooterNote(CallsCopy.CREDENTIALS_NOTE)
            }
        }
        CallDialog.Profile -> {
            // The fields start from the stored config. rememberSaveable uses that only on first
            // composition, so later config changes do not overwrite typed edits.
            var greeting by rememberSaveable { mutableStateOf(config.greeting) }
            var prompt by rememberSaveable { mutableStateOf(config.systemPrompt) }
            var speaker by rememberSaveable { mutableStateOf(config.speaker) }
            // The numeric settings are edited as text and parsed on save.
            var maxSeconds by rememberSaveable { mutableStateOf(config.maxCallSeconds.toString()) }
            var delay by rememberSaveable { mutableStateOf(config.autoAnswerDelaySeconds.toString()) }
            CallEditDialog(CallsCopy.PROFILE, !settingsBusy.value, onDismiss, onSave = {
                saveConfig {
                    // For example, " 90 " trims to 90, while "" or "9O" keeps the stored value. A
                    // negative entry such as "-5" parses and is kept as it is.
                    it.copy(
                        greeting = greeting,
                        systemPrompt = prompt,
                        speaker = speaker,
                        // An entry that is not a number keeps the stored value.
                        maxCallSeconds = maxSeconds.trim().toIntOrNull() ?: it.maxCallSeconds,
                        autoAnswerDelaySeconds = delay.trim().toIntOrNull() ?: it.autoAnswerDelaySeconds,
                    )
                }
            }) {
                // Three lines means the field starts three lines tall and grows to five.
                CallTextField(CallsCopy.GREETING, greeting, lines = 3) { greeting = it }
                CallTextField(CallsCopy.PROMPT, prompt, lines = 4) { prompt = it }
                CallTextField(CallsCopy.SPEAKER, speaker) { speaker = it }
                // The two number fields use the phone keyboard.
                CallTextField(CallsCopy.MAX_SECONDS, maxSeconds, number = true) { maxSeconds = it }
                CallTextField(CallsCopy.DELAY_SECONDS, delay, number = true) { delay = it }
            }
        }
        CallDialog.Rules -> {
            // The numbers are shown one per line, and numberSet splits them back on save.
            var allowAll by rememberSaveable { mutableStateOf(config.allowAllIncoming) }
            var numbers by rememberSaveable { mutableStateOf(config.allowedIncomingNumbers.joinToString("\n")) }
            // The switch and the list are saved together in one config change.
            CallEditDialog(CallsCopy.ALLOWED_CALLERS, !settingsBusy.value, onDismiss, onSave = {
                saveConfig { it.copy(allowAllIncoming = allowAll, allowedIncomingNumbers = numberSet(numbers)) }
            }) {
                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(CallsCopy.ALLOW_ALL)
                    // This switch is held locally and stored only when Save is pressed.
                    MikaSwitch(allowAll, { allowAll = it })
                }
                // Duplicates entered here collapse to one on save, and order of first appearance
                // is kept.
                CallTextField(CallsCopy.NUMBERS, numbers, lines = 5, number = true) { numbers = it }
            }
        }
        CallDialog.Bypass -> {
            // The bypass list is edited the same way as the allowed list but saved to its own
            // field.
            var numbers by rememberSaveable { mutableStateOf(config.bypassIncomingNumbers.joinToString("\n")) }
            CallEditDialog(CallsCopy.BYPASS, !settingsBusy.value, onDismiss, onSave = {
                saveConfig { it.copy(bypassIncomingNumbers = numberSet(numbers)) }
            }) {
                CallTextField(CallsCopy.NUMBERS, numbers, lines = 5, number = true) { numbers = it }
            }
        }
    }
}

/** One number per line; blank lines are dropped, the settings store checks the rest. */
private fun numberSet(text: String): Set<String> =
    text.lineSequence().map(String::trim).filter(String::isNotEmpty).toCollection(LinkedHashSet())

/**
 * Save follows the enabled flag, but Cancel is always enabled and only dismisses, even while a
 * write runs.
 */
@Composable
private fun CallEditDialog(
    title: String,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onSave: () -> Unit,
    fields: @Composable () -> Unit,
) {
    // The body scrolls within 420 dp, so the longer forms stay usable on short screens.
    MikaDialog(
        onDismiss = onDismiss,
        title = { Text(title) },
        body = {
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { fields() }
        },
        confirm = { TextButton(onClick = onSave, enabled = enabled) { Text(stringResource(R.string.common_save)) } },
        dismiss = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/**
 * With one line the field is single-line. Otherwise it starts at lines tall and may grow two more:
 * lines = 4 gives four to six.
 */
@Composable
private fun CallTextField(
    label: String,
    value: String,
    lines: Int = 1,
    number: Boolean = false,
    onValue: (String) -> Unit,
) {
    // The number flag switches to the phone keyboard only; the text is not filtered.
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Phone) else KeyboardOptions.Default,
        singleLine = lines == 1,
        minLines = lines,
        maxLines = maxOf(lines, 1) + 2,
    )
}

@Composable
private fun CallSecretField(label: String, value: String, onValue: (String) -> Unit) {
    // The secret is masked on screen and uses the password keyboard, which keeps it out of
    // keyboard suggestions.
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}
