/*
 * The sandbox page under Advanced: the sandbox section with its network switch, reset and storage.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.PageScaffold

@Composable
fun SandboxScreen(onBack: () -> Unit) {
    PageScaffold(title = stringResource(R.string.settings_sandbox), onBack = onBack) {
        AdvancedSettings()
    }
}
