/*
 * Collects and renders diagnostics from the current system status on Dispatchers.Default, then
 * puts the text on the clipboard and shows a short toast on the main thread.
 */
package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import com.pelberio.mika.about.Diagnostics
import com.pelberio.mika.about.DiagnosticsCollector
import com.pelberio.mika.about.setupInputs
import com.pelberio.mika.core.shell.PairingDiscovery
import com.pelberio.mika.settings.SystemStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Renders diagnostics off the main thread, then copies them to the clipboard as plain text. */
private suspend fun copyDiagnostics(context: Context, status: State<SystemStatus>) {
    // status.value is read again below, so a status change between the two reads gives the
    // collector newer values than the inputs.
    val inputs = setupInputs(status.value, PairingDiscovery.Idle, false, true, null, null, 0L, false)
    val text = withContext(Dispatchers.Default) {
        Diagnostics.render(DiagnosticsCollector.collect(context, status.value, inputs))
    }
    // The clipboard write and the toast run on the main thread, which has the Looper that Toast
    // needs.
    withContext(Dispatchers.Main) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("diag", text))
        Toast.makeText(context, AboutCopy.DIAGNOSTICS_COPIED, Toast.LENGTH_SHORT).show()
    }
}
