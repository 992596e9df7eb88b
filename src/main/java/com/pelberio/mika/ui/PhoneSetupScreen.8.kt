/*
 * Lets the user type a pairing code, and optionally a port, by hand during phone setup, and checks
 * both through PairingCode before handing them to the caller. The entry stays hidden behind a
 * toggle. Editing either field clears the error, and the submit button recomputes it.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.shell.PairingCode
import com.pelberio.mika.ui.components.keepsKeyboard
import com.pelberio.mika.ui.theme.MikaTheme

// Collapsible manual pairing-code entry: a toggle, the code field, an optional port field,
// an error line and the submit button.
@Composable
private fun ManualCode(
    askPort: Boolean,
    onSubmit: (code: String, port: Int?) -> Unit,
) {
    // The open flag and field text use rememberSaveable, so they survive configuration changes,
    // while the error uses plain remember and resets then.
    var open by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    var port by rememberSaveable { mutableStateOf("") }
    // A null error means no message is shown; only the submit handler sets it, and any edit clears
    // it.
    var error by remember { mutableStateOf<String?>(null) }

    Text(
        PhoneSetupCopy.MANUAL_TOGGLE,
        modifier = Modifier
            .padding(top = 8.dp)
            .clickable { open = !open }
            .padding(vertical = 4.dp)
            .testTag("setup-manual"),
        color = MikaTheme.colors.accent,
        fontSize = 13.sp,
    )
    // While the entry is collapsed, only the toggle text is drawn. The typed text is kept, so
    // reopening restores it.
    if (!open) return

    Text(PhoneSetupCopy.MANUAL_HINT, color = MikaTheme.colors.ink3, fontSize = 12.5.sp, lineHeight = 17.sp)
    OutlinedTextField(
        value = code,
        onValueChange = { code = it; error = null },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .keepsKeyboard()
            .testTag("setup-code"),
        label = { Text("Pairing code") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
    // When askPort is false, there is no port field, and any old port text is ignored because
    // parsedPort is forced to null.
    if (askPort) {
        OutlinedTextField(
            value = port,
            onValueChange = { port = it; error = null },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .keepsKeyboard()
                .testTag("setup-port"),
            label = { Text("Port") },
            supportingText = { Text("Optional") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
    }
    error?.let {
        Text(it, modifier = Modifier.padding(top = 4.dp), color = MikaTheme.colors.bad, fontSize = 12.5.sp)
    }
    // onSubmit runs only when there is no error; the parsedCode != null check also lets parsedCode
    // pass as a non-null String.
    PillButton(
        text = PhoneSetupCopy.SUBMIT,
        primary = true,
        tag = "setup-submit",
        onClick = {
            val parsedCode = PairingCode.normalize(code)
            val parsedPort = if (askPort && port.isNotBlank()) PairingCode.port(port) else null
            error = when {
                // A code error comes first, so a bad code with a bad port shows only CODE_INVALID.
                parsedCode == null -> PhoneSetupCopy.CODE_INVALID
                // A blank port is allowed; for example, port "" calls onSubmit with a null port.
                // Only non-blank text that PairingCode.port rejects counts as an error.
                askPort && port.isNotBlank() && parsedPort == null -> PhoneSetupCopy.PORT_INVALID
                else -> null
            }
            if (error == null && parsedCode != null) onSubmit(parsedCode, parsedPort)
        },
    )
}
