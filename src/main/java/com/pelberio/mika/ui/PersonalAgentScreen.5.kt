/*
 * Picks a visual tone for a personal task from its status string and draws it as a tinted icon on
 * a rounded tile. personalTaskTone yields the icon, ink and fill that PersonalTaskIcon then
 * renders.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.personal.PersonalTask
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

// A task whose status is final ("completed" or "failed").
private val PersonalTask.iconOnlyStatus: Boolean
    get() = status == "completed" || status == "failed"

/**
 * Status matching is exact and case-sensitive, so any unlisted status falls to the accent Spark
 * tone. "failed" shares the Info icon with the paused, partial and needs_you states, and only its
 * bad colors tell it apart.
 */
@Composable
private fun personalTaskTone(task: PersonalTask): PersonalTaskTone {
    val c = MikaTheme.colors
    return when (task.status) {
        "completed" -> PersonalTaskTone(MikaIcons.Check, c.ok, c.okSoft)
        "failed" -> PersonalTaskTone(MikaIcons.Info, c.bad, c.badSoft)
        "queued" -> PersonalTaskTone(MikaIcons.Clock, c.ink2, c.fill)
        "cancelled" -> PersonalTaskTone(MikaIcons.Stop, c.ink2, c.fill)
        "paused", "partial", "needs_you" -> PersonalTaskTone(MikaIcons.Info, c.warn, c.warnSoft)
        else -> PersonalTaskTone(MikaIcons.Spark, c.accent, c.accentSoft)
    }
}

@Composable
private fun PersonalTaskIcon(tone: PersonalTaskTone, label: String) {
    // The fill is painted behind a 40dp square with 12dp rounded corners, and the icon is centred
    // inside it.
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(tone.fill, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The label becomes the icon's content description, which accessibility services read
        // aloud.
        Icon(tone.icon, label, modifier = Modifier.size(19.dp), tint = tone.ink)
    }
}
