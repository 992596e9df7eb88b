/*
 * Wraps MikaSwitch for the self-config toggle and tags it "work-self-config" so UI tests can find
 * it; the checked state stays with the caller.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.ui.components.MikaSwitch

@Composable
fun DuringWorkSelfConfigSwitch(
    selfConfig: Boolean,
    onSelfConfig: (Boolean) -> Unit,
) {
    MikaSwitch(
        checked = selfConfig,
        onCheckedChange = onSelfConfig,
        modifier = Modifier.testTag("work-self-config"),
    )
}
