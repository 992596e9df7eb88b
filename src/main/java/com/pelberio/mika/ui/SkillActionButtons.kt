/*
 * Draws the four small action buttons of one skill card; Accept and No thanks pass the skill's id
 * to the view model, while Edit and View/Hide only write the caller-owned editing and viewing
 * states.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.pelberio.mika.R
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton

/**
 * Action row of a skill card: Accept-try, Edit, View/Hide full, No thanks.
 */
@Composable
private fun SkillActionButtons(vm: MemoryViewModel, skill: SkillRow, editing: MutableState<SkillRow?>, viewing: MutableState<String?>) {
        // The only button with the default kind; the other three are tonal.
        MikaButton(
            stringResource(R.string.skills_accept_try),
            { vm.approveSkill(skill.id) },
            size = ButtonSize.Small,
        )
        MikaButton(
            stringResource(R.string.edit_it),
            { editing.value = skill },
            kind = ButtonKind.Tonal,
            size = ButtonSize.Small,
        )
        // Because viewing holds a single id, viewing this skill replaces any other skill's open
        // view, and pressing again on the open skill sets it back to null.
        MikaButton(
            stringResource(if (viewing.value == skill.id) R.string.skills_hide_full else R.string.skills_view_full),
            { viewing.value = if (viewing.value == skill.id) null else skill.id },
            kind = ButtonKind.Tonal,
            size = ButtonSize.Small,
        )
        MikaButton(
            stringResource(R.string.no_thanks),
            { vm.rejectSkill(skill.id) },
            kind = ButtonKind.Tonal,
            size = ButtonSize.Small,
        )
}
