/*
 * Renders one call transcript entry as a small muted speaker label stacked above the spoken text,
 * with the label chosen from the entry's role.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.calls.CallTranscriptLine
import com.pelberio.mika.ui.theme.MikaTheme

// Assistant lines are labelled with the app name, all others as the caller.
@Composable
fun CallTranscriptText(line: CallTranscriptLine) {
    Column {
        // The role must equal "assistant" exactly, so any other value, including a differently
        // cased one, gets the caller label.
        Text(
            text = if (line.role == "assistant") stringResource(R.string.app_name) else stringResource(R.string.calls_caller),
            style = MaterialTheme.typography.labelMedium,
            color = MikaTheme.colors.ink3
        )
        // No colour is set here, so the spoken text takes the theme's default content colour
        // rather than the label's muted ink.
        Text(
            text = line.text,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
