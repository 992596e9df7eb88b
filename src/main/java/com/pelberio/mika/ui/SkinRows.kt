/*
 * Builds the skin section of a settings column: a row that opens the system image picker and,
 * while a skin is active, the controls for adjusting or removing it. The launcher's owner handles
 * the picked image. Edits go to FeatureFlags.setSkin and removal to SkinImage.clear.
 */
package com.pelberio.mika.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.SkinSpec
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.SkinImage

@Composable
internal fun ColumnScope.SkinRows(
    pickSkin: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    flags: FeatureFlags,
    context: Context,
    skin: State<SkinSpec>,
) {
    ListRow(
        icon = null,
        label = stringResource(if (skin.value.active) R.string.skin_change else R.string.skin_pick),
        chevron = true,
        onClick = remember(pickSkin) {
            {
                // Asks for images only; the Uri? result goes to the callback registered with
                // pickSkin, not to this row.
                pickSkin.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
        },
    )
    if (skin.value.active) {
        val spec = skin.value
        // The callbacks are remembered on flags and context, so SkinControls gets the same lambdas
        // on every recomposition.
        SkinControls(
            skin = spec,
            onChange = remember(flags) { flags::setSkin },
            onRemove = remember(context) { { SkinImage.clear(context) } },
        )
    }
}
