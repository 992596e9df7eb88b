/*
 * The phone control page: the system card (accessibility, phone helper, Android version), and on
 * Android 12+ the helper maintenance card with re-pair and unpair. Unpairing asks first.
 */
package com.pelberio.mika.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.PageScaffold

@Composable
fun PhoneOpsScreen(
    status: SystemStatus,
    androidRelease: String,
    onProblem: (Problem) -> Unit,
    onRepairHelper: () -> Unit,
    onUnpairHelper: () -> Unit,
    onBack: () -> Unit,
) {
    // The check is recomputed from status on each composition and feeds only the system card.
    val check = Prerequisites.check(status, true)
    // This flag is shared with the helper card, which only sets it to true. The confirmation
    // dialog below shows while it holds.
    val confirmUnpair = remember { mutableStateOf(false) }
    PageScaffold(title = stringResource(R.string.settings_phone_ops), onBack = onBack) {
        GroupCard { PhoneOpsSystemGroupContent(status, check, onProblem, androidRelease)(this) }
        // sdkInt 31 is Android 12, so older systems get no helper maintenance card.
        if (status.sdkInt >= 31) {
            GroupCard { PhoneOpsHelperGroupContent(onRepairHelper, status, confirmUnpair)(this) }
        }
    }
    // Dismissing the dialog and pressing cancel both just clear the flag. Only confirm clears it
    // and then calls onUnpairHelper, so unpairing runs only after an explicit confirmation.
    if (confirmUnpair.value) {
        MikaDialog(
            onDismiss = { confirmUnpair.value = false },
            title = { Text(PhoneSetupCopy.UNPAIR) },
            body = { Text(PhoneSetupCopy.UNPAIR_SUBTITLE) },
            confirm = {
                TextButton(onClick = {
                    confirmUnpair.value = false
                    onUnpairHelper()
                }) { Text(stringResource(R.string.action_confirm)) }
            },
            dismiss = { TextButton(onClick = { confirmUnpair.value = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}
