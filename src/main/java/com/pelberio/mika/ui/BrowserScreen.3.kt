/*
 * Shows a dialog that a web page asked for as a Compose dialog, and reports the user's choice
 * through a callback. A Context extension walks wrapper contexts to reach the hosting Activity.
 */
package com.pelberio.mika.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.uistate.PageDialog
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.MikaDialog

/** Dialog raised by a web page (alert, prompt, beforeunload, ...); [answer] gets (accepted, prompt text). */
@Composable
private fun PageDialogBox(d: PageDialog, answer: (Boolean, String?) -> Unit) {
    // Keyed on d, so each new dialog starts from its own default text, or an empty field when
    // there is none.
    val promptText = remember(d) { mutableStateOf(d.defaultText ?: "") }
    val isLeave = d.kind == "beforeunload"
    // Closing the dialog and pressing Cancel both report (false, null). An alert has no Cancel
    // button.
    val onDismiss = remember(answer) { { answer(false, null) } }
    MikaDialog(
        onDismiss = onDismiss,
        title = { Text(if (isLeave) tr(R.string.browser_leave_q) else tr(R.string.browser_page_says)) },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (d.message.isNotBlank()) Text(d.message)
                // A beforeunload dialog with a blank message gets fallback body text, so its body
                // is never empty.
                if (isLeave && d.message.isBlank()) Text(tr(R.string.browser_leave_body))
                // Only a prompt shows a field, and confirming sends its text. Other kinds confirm
                // with null.
                if (d.kind == "prompt") {
                    TextField(value = promptText.value, onValueChange = { promptText.value = it }, singleLine = true)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { answer(true, if (d.kind == "prompt") promptText.value else null) }) {
                Text(if (isLeave) tr(R.string.browser_leave_ok) else tr(R.string.dialog_ok))
            }
        },
        dismissButton = if (d.kind == "alert") null else {
            { TextButton(onClick = onDismiss) { Text(tr(R.string.dialog_cancel)) } }
        },
    )
}

fun Context.findActivity(): Activity? {
    var ctx = this
    // Follows baseContext through nested wrappers until it reaches an Activity. It returns null
    // once the chain reaches a context that is not a ContextWrapper.
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
