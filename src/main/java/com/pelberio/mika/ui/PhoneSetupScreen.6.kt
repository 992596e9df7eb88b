/*
 * Draws a 28 dp filled circle whose background and foreground colors come from the theme by
 * StepMark, showing an icon for a finished outcome and the step number otherwise.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.core.shell.StepMark
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

// The small circular badge that marks a setup step as done, failed, current, or pending.

@Composable
private fun StepBadge(num: Int, mark: StepMark) {
    val c = MikaTheme.colors
    // The when covers every StepMark without an else, so a new mark value will not compile until
    // it gets a color pair here; fg is used both as the icon tint and as the text color.
    val (bg, fg) = when (mark) {
        StepMark.Done -> c.ok to c.onAccent
        StepMark.Current -> c.accent to c.onAccent
        StepMark.Failed -> c.bad to c.onAccent
        StepMark.Todo, StepMark.Skipped -> c.greySoft to c.ink3
    }
    Box(
        modifier = Modifier
            .size(28.dp)
            .background(bg, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        when (mark) {
            StepMark.Done -> Icon(
                MikaIcons.check,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = fg,
            )

            StepMark.Failed -> Icon(
                MikaIcons.exclaim,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = fg,
            )

            else -> Text(
                num.toString(),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = fg,
            )
        }
    }
}
