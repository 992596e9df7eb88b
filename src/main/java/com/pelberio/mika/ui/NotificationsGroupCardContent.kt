/*
 * Builds the app-level notifications card as one ListRow with the bell icon, the master title, and
 * a subtitle and tile tone both picked from overview.appAllowed. Its trailing content comes from
 * NotificationsListRowContent. When the app may not notify, the row gets an action that reports
 * Fix.AllowNotifications through onFix; otherwise the action is null. The action lambda is kept in
 * the composer's slots, so recompositions reuse it until onFix changes.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.res.stringResource

import com.pelberio.mika.R
import com.pelberio.mika.settings.NotificationOverview
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons

/**
 * Holds the overview snapshot and the screen's onFix callback. onFix is only ever called from
 * inside the row action built below.
 */
internal class NotificationsGroupCardContent(
    private val overview: NotificationOverview,
    private val onFix: (Fix) -> Unit
) {
    @Composable
    operator fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C169@8061L46,173@8412L173,168@8020L565:SettingsSubPages.kt#ckisj")
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1479280884, changed, -1, "com.pelberio.mika.ui.NotificationsScreen.<anonymous>.<anonymous> (SettingsSubPages.kt:168)")
            }
            val bell = MikaIcons.bell
            val title = stringResource(R.string.settings_notif_master)
            // Subtitle and tone follow the same flag. Allowed gives NOTIF_APP_SUBTITLE_ON with
            // Neutral; blocked gives NOTIF_APP_SUBTITLE_OFF with Bad.
            val sub = if (overview.appAllowed) StatusCopy.NOTIF_APP_SUBTITLE_ON else StatusCopy.NOTIF_APP_SUBTITLE_OFF
            val tone = if (overview.appAllowed) TileTone.Neutral else TileTone.Bad
            // This outer group wraps both outcomes, so the slot layout stays consistent whether or
            // not the inner remember group is present.
            composer.startReplaceGroup(45255979)
            sourceInformation(composer, "172@8362L33")
            // The row is only clickable while notifications are not allowed; the handler is remembered per onFix.
            val action: (() -> Unit)? =
                if (overview.appAllowed) {
                    null
                } else {
                    composer.startReplaceGroup(5004770)
                    sourceInformation(composer, "CC(remember):SettingsSubPages.kt#9igjgp")
                    // composer.changed compares onFix with the value stored at this slot on the
                    // previous pass and records the current one. A different callback instance
                    // therefore makes invalid true.
                    val invalid = composer.changed(onFix)
                    val onFix1 = onFix
                    val it = composer.rememberedValue()
                    // Composer.Empty marks a slot that was never written, as on first composition.
                    // In that case, or when onFix changed, a new lambda is built and stored;
                    // otherwise the stored one is cast back and reused.
                    val remembered = (if (invalid || it === Composer.Empty) {
                        val value = {
                            onFix1(Fix.AllowNotifications)
                        }
                        composer.updateRememberedValue(value)
                        value
                    } else {
                        it
                    }) as Function0<Unit>
                    composer.endReplaceGroup()
                    remembered
                }
            composer.endReplaceGroup()
            // The trailing content is wrapped by rememberComposableLambda under the same key that
            // NotificationsListRowContent passes to traceEventStart. A new
            // NotificationsListRowContent is constructed on every run of this body, so it is given
            // the current overview.
            ListRow(
                bell,
                title,
                sub,
                true,
                tone = tone,
                onClick = action,
                trailing = { NotificationsListRowContent(overview)(this, currentComposer, 0) },
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
