/*
 * Shows a modal bottom sheet where the user assigns one provider's model to a role and decides
 * whether it sees images. It reads role and option state from ModelSetupUi through picked, options
 * and rolesOf. Choices leave only through the onUse and onVision callbacks, so the caller owns and
 * updates the state. Picking a role calls onUse and then onDismiss, which closes the sheet after
 * each pick.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * "Use as…" modal: assign the model to one of the roles (single-select radios), shown for the
 * model the user opened the sheet on. Also holds the per-model "sees images" toggle and a
 * cancel row.
 */
@Composable
private fun UseAsSheet(
    ui: ModelSetupUi,
    p: Provider,
    model: String,
    onUse: (ModelRole) -> Unit,
    onVision: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = MikaTheme.colors
    // With skipPartiallyExpanded set to true, the sheet opens at full height with no half-height
    // stop.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss, sheetState = sheet,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = c.surface,
    ) {
        // The "use-as" tag gives tests a handle on the sheet's content, and navigationBarsPadding
        // keeps the last rows above the system navigation bar.
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 8.dp).testTag("use-as")) {
            // Heading
            Text(
                model, modifier = Modifier.padding(horizontal = 16.dp),
                color = c.ink, maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = modelIdStyle,
            )
            // The subtitle names the provider by its display name from ModelsCopy, not by its id.
            Text(
                ModelsCopy.useAsSubtitle(ModelsCopy.providerName(p)),
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 2.dp, bottom = 6.dp),
                color = c.ink3, style = MikaType.caption,
            )
            // Only the row at index 0 is passed first as true.
            ModelRole.entries.forEachIndexed { i, role ->
                val on = ui.picked(role, p.id, model)
                // A role already held by this provider and model shows IN_USE as its sub line
                // instead of the role's description.
                RadioRow(
                    ModelsCopy.roleName(role), on,
                    onClick = { onUse(role); onDismiss() },
                    sub = if (on) ModelsCopy.IN_USE else ModelsCopy.roleWhat(role), first = i == 0,
                )
            }
            // "Sees images" toggle: lets the user override the bundled capability guess.
            // Shown only for a model found in the provider's option list.
            ui.options(p).firstOrNull { it.id == model }?.let { opt ->
                val onVisionRoles = ModelRole.Vision in ui.rolesOf(p.id, model)
                // The onVisionRoles flag feeds both the toggle value and its note text.
                val sees = ModelOptions.seesImages(
                    opt.capabilities.vision,
                    opt.visionByUser,
                    onVisionRoles,
                )
                // The toggle only reports changes through onVision, and sees is computed again
                // from ui on the next composition.
                ListRow(
                    null,
                    label = ModelsCopy.SEES_IMAGES,
                    note = ModelsCopy.seesNote(opt, onVisionRoles),
                ) { SeesImagesToggle(on = sees, onChange = onVision) }
            }
            // Cancel only dismisses the sheet and leaves roles and options unchanged.
            ListRow(null, label = ModelSetupCopy.CANCEL, labelColor = c.ink2, onClick = onDismiss)
        }
    }
}
