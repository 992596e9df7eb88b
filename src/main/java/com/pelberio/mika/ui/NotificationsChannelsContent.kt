/*
 * Lists the three notification channel rows in a fixed order: attention, result, progress. Each
 * row gets its channel label, its "when" copy, its status taken from the overview and its matching
 * Open…Channel Fix, together with the shared onFix callback.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.pelberio.mika.settings.NotificationOverview

internal class NotificationsChannelsContent(
    private val overview: NotificationOverview,
    private val onFix: (Fix) -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C179@8694L137,180@8844L111,181@8968L119:SettingsSubPages.kt#ckisj")
        // Skips all three rows when the changed bits report nothing new and the composer allows
        // skipping.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(978388803, changed, -1, "com.pelberio.mika.ui.NotificationsScreen.<anonymous>.<anonymous> (SettingsSubPages.kt:179)")
            }
            // Only the attention row passes true as the sixth argument and uses different trailing
            // integer arguments. The result and progress rows are configured identically apart
            // from their text, status and Fix.
            ChannelRowItem(StatusCopy.ATTENTION_CHANNEL, StatusCopy.NOTIF_ATTENTION_WHEN, overview.attention, Fix.OpenAttentionChannel, onFix, true)
            ChannelRowItem(StatusCopy.RESULT_CHANNEL, StatusCopy.NOTIF_RESULT_WHEN, overview.result, Fix.OpenResultChannel, onFix, false)
            ChannelRowItem(StatusCopy.PROGRESS_CHANNEL, StatusCopy.NOTIF_PROGRESS_WHEN, overview.progress, Fix.OpenProgressChannel, onFix, false)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
