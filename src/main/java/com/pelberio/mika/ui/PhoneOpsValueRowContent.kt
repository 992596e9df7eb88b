/*
 * Shows a single trailing value in a PhoneOpsScreen row by passing the captured a11yText and
 * a11yTone straight to RowValue, with no branching. Both are constructor values, so showing
 * different text or tone needs a new instance from the caller.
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

internal class PhoneOpsValueRowContent(
    private val a11yText: String,
    private val a11yTone: ValueTone
) {
    @Composable
    operator fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C96@4380L28:SettingsSubPages.kt#ckisj")
        // Skips the RowValue call entirely when the changed bits report nothing new and the
        // composer allows it.
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1673632987, changed, -1, "com.pelberio.mika.ui.PhoneOpsScreen.<anonymous>.<anonymous>.<anonymous> (SettingsSubPages.kt:96)")
            }
            RowValue(a11yText, a11yTone)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
