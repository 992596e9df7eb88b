/*
 * A bottom sheet with the diagnostics report. The report is built off the main thread when the
 * sheet opens, shown in monospace while it scrolls, and copied to the clipboard with one button.
 */
package com.pelberio.mika.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The report is built once for each build lambda given. Dismissing the sheet calls onClose, and
 * the caller decides whether to stop showing it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiagnosticsSheet(build: () -> String, onClose: () -> Unit) {
    val c = MikaTheme.colors
    val context = LocalContext.current
    // Null while the report is being built.
    var report by remember { mutableStateOf<String?>(null) }
    // A new build lambda reruns the effect. report is not reset to null, so the previous text
    // stays on screen until the new one is ready.
    LaunchedEffect(build) {
        // A thrown exception becomes the report text through its toString, so a failing builder
        // shows its error in the sheet instead of crashing it. The work runs on the Default
        // dispatcher.
        report = withContext(Dispatchers.Default) { runCatching(build).getOrElse { it.toString() } }
    }
    // skipPartiallyExpanded opens the sheet at full height straight away.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = c.surface,
    ) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp).padding(bottom = 16.dp).testTag("diagnostics-sheet")) {
            Text(AboutCopy.DIAGNOSTICS, style = MikaType.title, color = c.ink)
            Text(AboutCopy.DIAGNOSTICS_SUB, Modifier.padding(top = 2.dp), style = MikaType.caption, color = c.ink3)
            // The box is capped at 320 dp and scrolls inside. The padding added after
            // verticalScroll belongs to the scrolled content.
            Box(
                Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .heightIn(max = 320.dp)
                    .background(c.fill, RoundedCornerShape(12.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
            ) {
                // Copying the delegated var into a local lets the null check smart-cast it.
                val text = report
                if (text == null) {
                    CircularProgressIndicator(Modifier.padding(8.dp), color = c.accent, strokeWidth = 2.dp)
                } else {
                    Text(text, style = MikaType.hint.copy(fontFamily = FontFamily.Monospace), color = c.ink2)
                }
            }
            // Copying stays disabled until the report exists; the let inside guards the same
            // condition.
            MikaButton(
                AboutCopy.DIAGNOSTICS_COPY,
                onClick = { report?.let { copyToClipboard(context, it) } },
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp).testTag("diagnostics-copy"),
                kind = ButtonKind.Tonal,
                enabled = report != null,
            )
        }
    }
}

private fun copyToClipboard(context: Context, text: String) {
    // The clip is labelled "diag". The toast confirms the copy, because setting the clip gives no
    // visible feedback of its own.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("diag", text))
    Toast.makeText(context, AboutCopy.DIAGNOSTICS_COPIED, Toast.LENGTH_SHORT).show()
}
