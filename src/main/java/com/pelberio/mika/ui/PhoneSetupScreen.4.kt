/*
 * Decides which setup steps a user may jump back to, and draws the card that shows how to start
 * the helper over USB. The revisit check needs all four of these: canRevisit is true, the step is
 * not the current one, it is in PhoneSetupFlow.REVISITABLE, and its mark is Done, Skipped or
 * Failed. getValue throws if marks lacks the step.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.core.shell.SetupView
import com.pelberio.mika.core.shell.StepMark
import com.pelberio.mika.ui.theme.MikaTheme

/** 仅 canRevisit 且非当前的 REVISITABLE 已决态可进。 */
internal fun phoneSetupContentRevisitable(
    canRevisit: Boolean,
    view: SetupView,
    step: SetupStep,
): Boolean =
    canRevisit &&
        step != view.current &&
        step in PhoneSetupFlow.REVISITABLE &&
        view.marks.getValue(step) in setOf(StepMark.Done, StepMark.Skipped, StepMark.Failed)

/**
 * The card only displays; the copy action is whatever onCopy does.
 */
@Composable
private fun UsbStartCard(restart: HelperRestart, command: String, onCopy: () -> Unit) {
    val c = MikaTheme.colors
    // The title and body text are picked by the restart value.
    val (title, body) = PhoneSetupCopy.usbCard(restart)
    // The first padding is an outer margin. The padding after the background is inner spacing
    // inside the rounded fill.
    Column(
        modifier = Modifier
            .padding(top = 10.dp).fillMaxWidth()
            .background(c.accentSoft, RoundedCornerShape(12.dp)).padding(12.dp).testTag("setup-usb"),
    ) {
        Text(title, color = c.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
        Text(body, modifier = Modifier.padding(top = 2.dp), color = c.ink2, fontSize = 13.sp, lineHeight = 18.sp)
        // The command gets a monospace font on its own fill so it reads as copyable text.
        Text(
            text = command,
            color = c.ink,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 17.sp,
            modifier = Modifier.padding(top = 8.dp).fillMaxWidth()
                .background(c.fill, RoundedCornerShape(10.dp)).padding(10.dp).testTag("setup-usb-command"),
        )
        // The tags let tests find the card, command and button.
        PillButton(PhoneSetupCopy.USB_COPY, primary = false, tag = "setup-usb-copy", onClick = onCopy)
    }
}
