/*
 * Picks the status pill for a PhoneOpsScreen row from two flags, checked in priority order. tooOld
 * yields pill_unsupported in Bad tone; otherwise focusWarning yields pill_available in Plain tone;
 * otherwise settings_meets is shown in Ok tone.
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
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone

internal class PhoneOpsStatusRowContent(
    private val tooOld: Boolean,
    private val focusWarning: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C:SettingsSubPages.kt#ckisj")
        if (changed and 0x11 == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1734102130, changed, -1, "com.pelberio.mika.ui.PhoneOpsScreen.<anonymous>.<anonymous>.<anonymous> (SettingsSubPages.kt:120)")
            }
            // tooOld takes priority. With tooOld = true and focusWarning = true the row still
            // shows pill_unsupported, so focusWarning only matters once tooOld is false.
            if (tooOld) {
                // Each of the three outcomes opens and closes its own replace group with a
                // distinct key. Switching outcome therefore replaces the previous pill's slots
                // instead of reusing them.
                composer.startReplaceGroup(-24834256)
                sourceInformation(composer, "121@5919L41,121@5910L66")
                // The string is read inside the group, so only the chosen outcome's resource is
                // looked up on each pass.
                RowValue(stringResource(R.string.pill_unsupported), ValueTone.Bad)
                composer.endReplaceGroup()
            } else if (focusWarning) {
                composer.startReplaceGroup(-24830960)
                sourceInformation(composer, "122@6022L39,122@6013L66")
                RowValue(stringResource(R.string.pill_available), ValueTone.Plain)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-24827923)
                sourceInformation(composer, "123@6117L39,123@6108L63")
                RowValue(stringResource(R.string.settings_meets), ValueTone.Ok)
                composer.endReplaceGroup()
            }
            // The trace end is guarded by the same check as the trace start, so the two calls stay
            // paired even when tracing is off.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
