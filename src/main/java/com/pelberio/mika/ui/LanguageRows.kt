/*
 * Lists every AppLanguage as a radio row and marks the passed-in language as selected; only the
 * System entry gets an extra detail line. A choice goes out through onLanguage, and the caller
 * holds the current language.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.ui.components.RadioRow

@Composable
internal fun ColumnScope.LanguageRows(
    language: AppLanguage,
    onLanguage: (AppLanguage) -> Unit,
) {
    AppLanguage.entries.forEachIndexed { i, lang ->
        RadioRow(
            label = languageLabel(lang),
            selected = lang == language,
            onClick = remember(lang.ordinal, language.ordinal, onLanguage) {
                {
                    // The lambda captures language by value, so it is keyed on its ordinal;
                    // reselecting the current row calls nothing.
                    if (lang != language) onLanguage(lang)
                }
            },
            detail = if (lang == AppLanguage.System) stringResource(R.string.language_system_detail) else null,
            isFirst = i == 0,
        )
    }
}
