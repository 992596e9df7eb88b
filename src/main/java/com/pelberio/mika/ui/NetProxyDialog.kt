/*
 * The dialog that edits the app's network proxy: one URL field prefilled with the current value.
 * Saving hands the typed text back as is (blank clears the proxy in the caller).
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.MikaDialog

@Composable
fun NetProxyDialog(current: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    var url by remember { mutableStateOf(current) }
    MikaDialog(
        onDismiss = onDismiss,
        title = { Text(NetProxyCopy.TITLE) },
        body = {
            OutlinedTextField(
                url,
                onValueChange = { url = it },
                placeholder = { Text("http://127.0.0.1:7890") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("net-proxy-url"),
            )
        },
        confirm = { TextButton(onClick = { onSave(url.trim()) }) { Text(stringResource(R.string.save)) } },
        dismiss = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
