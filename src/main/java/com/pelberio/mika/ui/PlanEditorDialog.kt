/*
 * Shows a dialog that creates or edits a plan as a mutable draft, and rebuilds a candidate
 * TriggerDefinition from that draft on every recomposition. PlanEditorDialogBody draws the form,
 * the upcoming times of a candidate that builds, and, once a save has been tried, the reason a
 * PlanValidationException gives. Save runs the same build again and calls onSave
 * only if it succeeds; if it fails, it sets attemptedSave so the errors start to show. All
 * remembered state is keyed on original?.id, so opening a different plan resets the draft, the id
 * and the error flag together.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.trigger.PlanValidation
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.trigger.editedTrigger
import com.pelberio.mika.core.trigger.newPlanDraft
import com.pelberio.mika.core.trigger.toPlanDraft
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.KeyboardDismissArea
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import java.util.UUID

/** 计划编辑弹窗：新建或编辑一个计划；校验错误留在弹窗内。 */
@Composable
fun PlanEditorDialog(
    existing: TriggerDefinition?,
    threadId: String,
    onDismiss: () -> Unit,
    onSave: (TriggerDefinition) -> Unit,
) {
    val original = existing
    // For a new plan the random UUID is made once per key, so the live preview and the saved
    // trigger share one id across recompositions instead of a fresh one each time.
    val newId = remember(original?.id) { original?.id ?: UUID.randomUUID().toString() }
    // Starts from the existing plan's draft, or from a new draft stamped with the current time; it
    // shares newId's key, so switching plans discards unsaved edits.
    val draft = remember(original?.id) {
        mutableStateOf(
            original?.let { it.toPlanDraft() }
                ?: newPlanDraft(System.currentTimeMillis()),
        )
    }
    // Errors stay hidden until the first failed save, so a half-filled form is not flagged while
    // the user is still typing.
    val attemptedSave = remember(original?.id) { mutableStateOf(false) }

    // 实时校验：未保存的值也按真实化求值；能算出结果就预览，出错则静默不预览。
    val candidate = runCatching {
        // Exceptions are captured, not thrown, so a bad draft never breaks composition; nowMillis
        // is read fresh on each pass, so a first time that was valid can turn invalid as the clock
        // moves on.
        editedTrigger(draft.value, original, newId, threadId, System.currentTimeMillis())
    }
    // Null whenever the build failed, which also removes the schedule preview below.
    val preview = candidate.getOrNull()
    MikaDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                if (original == null) tr(R.string.plans_create_title)
                else tr(R.string.plans_edit_title),
            )
        },
        body = {
            KeyboardDismissArea {
                // The body is capped at 520dp and scrolls past that.
                Column(modifier = Modifier.heightIn(max = 520.dp)) {
                    PlanEditorDialogBody(draft, preview, candidate, attemptedSave)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    // 保存时重新校验；失败则标记已尝试保存以显示错误。
                    val saved = runCatching {
                        // Builds again with a fresh now instead of reusing candidate, so the saved
                        // trigger reflects the clock at tap time.
                        editedTrigger(draft.value, original, newId, threadId, System.currentTimeMillis())
                    }.getOrElse {
                        // Any exception sets the flag; the body shows the PlanValidationException
                        // reason, and the dialog stays open either way.
                        attemptedSave.value = true
                        null
                    }
                    if (saved != null) onSave(saved)
                },
                modifier = Modifier.testTag("plan-editor-save"),
            ) {
                Text(tr(R.string.plans_save_hint))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(tr(R.string.action_cancel)) }
        },
    )
}

/** 计划表单中带标签的开关行。 */
@Composable
internal fun PlanSwitch(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    testTag: String,
) {
    // A fixed 48dp row with the label on the left and the switch on the right; the tag goes on the
    // switch, not the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = MikaTheme.colors.ink2, style = MikaType.body)
        MikaSwitch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.testTag(testTag),
        )
    }
}

/** 校验原因对应的界面文案。 */
@Composable
internal fun planValidationText(reason: PlanValidation): String = tr(
    when (reason) {
        // Each PlanValidation reason maps to one string; because the when is an expression, it
        // must stay exhaustive, so any new reason needs a case here.
        PlanValidation.MissingContent -> R.string.plans_error_content
        PlanValidation.ContentTooLong -> R.string.plans_error_content_long
        PlanValidation.ConditionTooLong -> R.string.plans_error_condition_long
        PlanValidation.ReminderWithCondition -> R.string.plans_error_reminder_condition
        PlanValidation.InvalidFirstTime -> R.string.plans_error_time
        PlanValidation.TimeNotFuture -> R.string.plans_need_future
        PlanValidation.InvalidInterval -> R.string.plans_error_interval
        PlanValidation.InvalidClock -> R.string.plans_error_clock
        PlanValidation.InvalidZone -> R.string.plans_error_zone
        PlanValidation.InvalidWeekdays -> R.string.plans_error_weekdays
        PlanValidation.InvalidCooldown -> R.string.plans_error_cooldown
    },
)
