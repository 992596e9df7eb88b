/*
 * Renders the trailing value of the app notification row from overview.appAllowed: the
 * settings_allowed string in Ok tone when it is true, otherwise StatusCopy.HEADS_UP_ACTION in Link
 * tone. NotificationsGroupCardContent builds it and hands it to ListRow as that row's content.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource

import com.pelberio.mika.R
import com.pelberio.mika.settings.NotificationOverview
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

internal class NotificationsListRowContent(
    private val overview: NotificationOverview
) {
    @Composable
    operator fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C:SettingsSubPages.kt#ckisj")
        // Skips when the masked bits of changed equal 0x10 (bit 4 set, bit 0 clear) and the
        // composer permits skipping. For example, changed = 0x10 can skip but 0x11 always runs the
        // body; skipToGroupEnd keeps the earlier output.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace start and end sit behind the same isTraceInProgress check, so they are only
            // called as a pair.
            if (isTraceInProgress()) {
                traceEventStart(-694086164, changed, -1, "com.pelberio.mika.ui.NotificationsScreen.<anonymous>.<anonymous>.<anonymous> (SettingsSubPages.kt:174)")
            }
            // Each branch opens its own replace group with a distinct key, so flipping appAllowed
            // discards the other branch's slots rather than reusing them. The single
            // endReplaceGroup below closes whichever group was opened.
            if (overview.appAllowed) {
                composer.startReplaceGroup(-1296871507)
                sourceInformation(composer, "174@8457L41,174@8448L65")
                // The string resource is read only inside this branch, so it is looked up only
                // while notifications are allowed.
                RowValue(stringResource(R.string.settings_allowed), ValueTone.Ok)
            } else {
                composer.startReplaceGroup(-1296869248)
                sourceInformation(composer, "174@8519L52")
                RowValue(StatusCopy.HEADS_UP_ACTION, ValueTone.Link)
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
