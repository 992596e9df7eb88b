/*
 * Draws seven small toggle buttons, one per weekday, each labelled with the UI locale's short day
 * name. Each click replaces the shared draft state with a copy whose weekday set has that day
 * added or removed.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.core.trigger.PlanDraft
import com.pelberio.mika.i18n.uiLocale
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton
import java.time.DayOfWeek
import java.time.format.TextStyle

/** The per-day-of-week toggle buttons of the plan editor. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PlanEditorWeekdayButtons(state: MutableState<PlanDraft>) {
    // Day numbers 1 to 7 follow java.time's ISO order, where 1 is Monday, and these are the values
    // the draft's weekdays set stores.
    for (day in 1..7) {
        // The click copies the set and assigns a new draft instead of mutating in place, so the
        // MutableState gets a new value; add returning false means the day was already present, so
        // it is removed.
        MikaButton(
            text = DayOfWeek.of(day)
                .getDisplayName(TextStyle.SHORT, uiLocale()),
            onClick = {
                val weekdays = state.value.weekdays.toMutableSet()
                if (!weekdays.add(day)) weekdays.remove(day)
                state.value = state.value.copy(weekdays = weekdays)
            },
            modifier = Modifier.testTag("plan-editor-weekday-$day"),
            kind = if (state.value.weekdays.contains(day)) {
                // Selected days show as Primary; for example, weekdays {1, 3} highlights Monday
                // and Wednesday.
                ButtonKind.Primary
            } else {
                ButtonKind.Tonal
            },
            size = ButtonSize.Small,
        )
    }
}
