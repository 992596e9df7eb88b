/*
 * Binds one skill's enable switch to the view model.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.pelberio.mika.ui.components.MikaSwitch

/** The skill card's enable Switch — on means the skill is enabled (not suspended). */
@Composable
private fun RowScope.SkillSwitch(skill: SkillRow, vm: MemoryViewModel) {
        // Toggling calls the view model by skill name, not id, and the switch shows the new
        // position only once skill.suspended itself changes.
        MikaSwitch(
            checked = !skill.suspended,
            onCheckedChange = { on -> if (on) vm.restoreSkill(skill.name) else vm.suspendSkill(skill.name) },
        )
}
