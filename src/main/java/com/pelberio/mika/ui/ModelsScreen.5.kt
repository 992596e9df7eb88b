/*
 * Renders a row for typing a model name by hand and submitting it. The row keeps its own text,
 * disables and greys out its action while a test runs or the text is blank, and passes the trimmed
 * name to the caller's callback.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderPresets
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * 手动输入模型名的行：输入非空且不在测试中时，可点"使用"提交去掉首尾空白的模型名。
 */
@Composable
fun ManualModel(p: Provider, state: ListState, first: Boolean, onUse: (String) -> Unit) {
    // rememberSaveable keeps the typed text across configuration changes such as rotation; it
    // starts empty.
    var model by rememberSaveable { mutableStateOf("") }
    val running = state == ListState.Running
    // One flag drives both the colour and the clickable state, so they always agree; input of only
    // spaces, like "  ", counts as blank and stays disabled.
    val canUse = model.isNotBlank() && !running
    // The placeholder uses the kind of the preset matched from the base URL, and falls back to the
    // provider's own kind when forHost returns null.
    val preset = ProviderPresets.forHost(p.baseUrl)
    InputRow(
        label = ModelsCopy.MODEL_NAME,
        value = model, onValueChange = { model = it },
        placeholder = ModelSetupCopy.modelExample(preset?.kind ?: p.kind),
        first = first,
        modifier = Modifier.testTag("manual-model"),
        action = {
            Text(
                text = if (running) ModelSetupCopy.TESTING else ModelsCopy.USE,
                fontSize = 13.sp, fontWeight = FontWeight.Medium,
                color = if (canUse) MikaTheme.colors.accent else MikaTheme.colors.ink3,
                modifier = Modifier
                    .clickable(enabled = canUse) { onUse(model.trim()) }
                    .testTag("manual-model-use"),
            )
        },
    )
}
