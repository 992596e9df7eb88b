/*
 * Draws the trailing value of a PhoneOpsScreen row. When showReconnect is true it shows
 * PhoneSetupCopy.RECONNECT in Link tone; otherwise it shows the caller's fallback text and tone.
 * The branches only choose the arguments, and one shared RowValue call renders them.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

internal class PhoneOpsReconnectRowContent(
    private val showReconnect: Boolean,
    private val fallbackText: String,
    private val fallbackTone: ValueTone
) {
    @Composable
    operator fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C:SettingsSubPages.kt#ckisj")
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1324792042, changed, -1, "com.pelberio.mika.ui.PhoneOpsScreen.<anonymous>.<anonymous>.<anonymous> (SettingsSubPages.kt:107)")
            }
            val text: String
            val tone: ValueTone
            val valueChanged: Int
            // Each branch opens its own replace group with a distinct key. Besides text and tone,
            // it also picks the changed value handed to RowValue: 48 for the reconnect case and 0
            // for the fallback.
            if (showReconnect) {
                composer.startReplaceGroup(1814833340)
                sourceInformation(composer, "107@5120L50")
                text = PhoneSetupCopy.RECONNECT
                tone = ValueTone.Link
                valueChanged = 48
            } else {
                composer.startReplaceGroup(1814835104)
                sourceInformation(composer, "107@5176L22")
                text = fallbackText
                tone = fallbackTone
                valueChanged = 0
            }
            // RowValue runs inside whichever group was opened, so endReplaceGroup must follow it.
            // For example, showReconnect = false with fallbackTone = ValueTone.Bad renders
            // fallbackText in Bad tone.
            RowValue(text, tone)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
