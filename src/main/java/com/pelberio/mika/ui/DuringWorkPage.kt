/*
 * Passes a full set of settings-page values, each paired with its change callback, straight
 * through to SettingsSubPagesContent without reading or altering any of them. The caller owns all
 * state and this function keeps none. A change appears only after the caller updates its value and
 * calls this again with it.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import com.pelberio.mika.core.cap.phone.OperatingPace

// 以相同参数重新进入设置页内容（重组入口）。
@Composable
internal fun DuringWorkPage(
    enabled: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    setting: ParallelSetting?,
    onSettingChange: (Int) -> Unit,
    onReset: () -> Unit,
    showDetail: Boolean,
    onShowDetailChange: (Boolean) -> Unit,
    pace: OperatingPace,
    onPaceChange: (OperatingPace) -> Unit,
    flag3: Boolean,
    onFlag3Change: (Boolean) -> Unit,
    flag4: Boolean,
    onFlag4Change: (Boolean) -> Unit,
    flag5: Boolean,
    onFlag5Change: (Boolean) -> Unit,
    flag6: Boolean,
    onFlag6Change: (Boolean) -> Unit,
    count: Int?,
    onCountChange: (Int?) -> Unit,
    timeout: Long?,
    onTimeoutChange: (Long?) -> Unit,
) {
    // The arguments are positional and follow DuringWorkScreen's parameter order: keep screen on,
    // mute, parallel, back, autonomy, pace, the four capability flags, step limit, token budget.
    DuringWorkScreen(
        enabled, onEnabledChange,
        checked, onCheckedChange,
        setting, onSettingChange, onReset,
        showDetail, onShowDetailChange,
        pace, onPaceChange,
        flag3, onFlag3Change,
        flag4, onFlag4Change,
        flag5, onFlag5Change,
        flag6, onFlag6Change,
        count, onCountChange,
        timeout, onTimeoutChange
    )
}
