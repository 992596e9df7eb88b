/*
 * The language and appearance page: the app language, the light/dark mode, the accent colour and
 * the background skin. The language comes from the caller; the appearance values are observed
 * from FeatureFlags, which the rows write to directly. A picked skin image is imported off the
 * main thread.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.theme.SkinImage
import kotlinx.coroutines.launch

@Composable
fun LanguageScreen(current: AppLanguage, onChange: (AppLanguage) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val flags = remember { FeatureFlags.get(context) }
    val themeMode = flags.themeModeState.collectAsState()
    val themeAccent = flags.themeAccentState.collectAsState()
    val skin = flags.skinState.collectAsState()
    val scope = rememberCoroutineScope()
    val pickSkin = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            scope.launch {
                importSkin(context, uri)
                // A successful import turns the skin on; a failed one has already said so.
                if (SkinImage.file(context).exists()) flags.setSkin(flags.skinState.value.copy(active = true))
            }
        }
    }
    PageScaffold(title = stringResource(R.string.settings_language_appearance), onBack = onBack) {
        GroupLabel(stringResource(R.string.settings_group_language))
        GroupCard { LanguageRows(current, onChange) }
        GroupLabel(stringResource(R.string.settings_group_appearance))
        GroupCard { LanguageThemeRows(themeMode, flags) }
        GroupLabel(stringResource(R.string.settings_group_accent))
        GroupCard { AccentRows(skin, themeAccent, flags) }
        GroupLabel(stringResource(R.string.settings_group_background))
        GroupCard { SkinRows(pickSkin, flags, context, skin) }
    }
}
