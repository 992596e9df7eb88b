/*
 * Builds two Compose pieces: a port entry field with a submit button, and a progress row. The
 * field holds the raw text as state, and the button passes it to ConnectPortInput.parse. A parsed
 * Int goes to onConnect; a failed parse sets an error flag that the next edit clears. The progress
 * row changes only its label, based on its argument.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.ui.components.keepsKeyboard
import com.pelberio.mika.ui.theme.MikaTheme

// Port entry field with its connect button.
@Composable
private fun ConnectPort(onConnect: (Int) -> Unit) {
    // rememberSaveable (not remember): the typed port survives rotation.
    var port by rememberSaveable { mutableStateOf("") }
    // Plain remember, so after a configuration change the error flag resets to false while the
    // saved text remains.
    var invalid by remember { mutableStateOf(false) }
    // onValueChange clears the flag on every keystroke, so the error shows only until the user
    // edits the text.
    OutlinedTextField(
        value = port,
        onValueChange = {
            port = it
            invalid = false
        },
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .keepsKeyboard()
                .testTag("setup-connect-port"),
        singleLine = true,
        label = { Text("Port") },
        supportingText = {
            // The hint turns into the error text once a submitted port failed to parse.
            Text(
                text = if (invalid) PhoneSetupCopy.PORT_INVALID else PhoneSetupCopy.CONNECT_PORT_HINT,
                color = if (invalid) MikaTheme.colors.bad else MikaTheme.colors.ink3,
            )
        },
        isError = invalid,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    // The port is parsed on tap; an unparsable value only flags the field.
    PillButton(PhoneSetupCopy.CONNECT_PORT_SUBMIT, false, "setup-connect-port-submit") {
        // The result is nullable, and null marks input that parse rejected.
        val parsed = ConnectPortInput.parse(port)
        // Each tap recomputes the flag, so a valid submit after a failed one clears the error
        // without any edit.
        invalid = parsed == null
        // onConnect runs only for a non-null result, so text that fails to parse never reaches the
        // caller.
        parsed?.let(onConnect)
    }
}

/** The spinner + sub-label shown while work is in progress; the label names the port scan when [scanning]. */
@Composable
internal fun WorkingLine(scanning: Boolean) {
    Row(
        Modifier.padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // There is no progress value, so the spinner is indeterminate and keeps turning until the
        // caller removes this row.
        CircularProgressIndicator(
            Modifier.size(16.dp),
            color = MikaTheme.colors.accent,
            strokeWidth = 2.dp,
        )
        // The test tag stays the same for both labels, so UI tests find this text whether or not a
        // scan is running.
        Text(
            if (scanning) PhoneSetupCopy.SCANNING_PORTS else PhoneSetupCopy.WORKING,
            color = MikaTheme.colors.ink2,
            fontSize = 13.5.sp,
            modifier = Modifier.testTag("setup-working"),
        )
    }
}
