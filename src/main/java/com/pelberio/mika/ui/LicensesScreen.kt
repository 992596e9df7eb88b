/*
 * Builds the open-source licenses sub-page from app assets plus a bundled entry list. The license
 * text and runtime package manifest are each read once per entry into composition. runCatching
 * turns any read or parse failure into an empty string or list, so a missing asset hides the text
 * card or shortens the list instead of crashing. The bundled entries and runtime packages are
 * merged into one third-party group whose size is shown in its label.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.MikaCard
import com.pelberio.mika.ui.components.SubPage
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** Open-source licenses: the Apache-2.0 text, bundled entries and runtime packages from assets. */
private const val LICENSE_ASSET = "licenses/Apache-2.0.txt"

@Composable
fun LicensesScreen(onBack: () -> Unit) {
    // System back calls the same onBack that is passed to SubPage, so both exits behave alike.
    BackHandler(onBack = onBack)
    val assetContext = LocalContext.current
    // No remember keys, so the asset is read only once while the screen stays composed; an empty
    // result skips the text card below.
    val license = remember {
        runCatching { assetContext.assets.open(LICENSE_ASSET).use { it.readBytes().decodeToString() } }
            .getOrDefault("")
    }
    // Runtime packages from the generated manifest in assets; empty if it
    // is missing or cannot be parsed.
    val runtime = remember {
        runCatching {
            assetContext.assets.open("runtime/packages.json")
                .use { Licenses.runtimePackages(it.readBytes().decodeToString()) }
        }.getOrDefault(emptyList())
    }
    // The "Mika" entry takes the locale's app_name; other names stay as they are.
    val productName = stringResource(R.string.app_name)
    // Keyed on productName so the list is rebuilt when the localized app_name changes.
    val entries = remember(productName) {
        Licenses.ENTRIES.map { entry ->
            if (entry.name == "Mika") entry.copy(name = productName) else entry
        }
    }
    // Not remembered, so this is rebuilt on every recomposition; runtime packages always follow
    // the bundled entries.
    val thirdParty = entries.filter { it.name != productName } + runtime
    SubPage(title = AboutCopy.LICENSE_TITLE, onBack = onBack) {
        // The full Apache-2.0 text, shown as-is in monospace.
        if (license.isNotEmpty()) {
            MikaCard(Modifier.padding(bottom = 12.dp).testTag("license-text")) {
                // trimEnd drops trailing blank lines so they add no empty space above the card's
                // bottom padding.
                Text(
                    license.trimEnd(),
                    modifier = Modifier.padding(16.dp),
                    style = MikaType.hint.copy(fontSize = 11.5.sp, fontFamily = FontFamily.Monospace, lineHeight = 19.sp),
                    color = MikaTheme.colors.ink2,
                )
            }
        }
        // Third-party entries: the bundled list without Mika, plus runtime packages.
        GroupLabel(stringResource(R.string.licenses_third_party, thirdParty.size))
        GroupCard(content = licensesGroupContent(thirdParty))
        FooterNote(stringResource(R.string.licenses_footer))
    }
}
