/*
 * Shows a dialog that creates or edits a plan as a mutable draft, and rebuilds a candidate
 * TriggerDefinition from that draft on every recomposition. When the candidate builds, the dialog
 * shows a preview of the next fire time. When it fails with a PlanValidation, inline error text
 * appears, but only after a save has been tried. Save runs the same build again and calls onSave
 * only if it succeeds; if it fails, it sets attemptedSave so the errors start to show. All
 * remembered state is keyed on original?.id, so opening a different plan resets the draft, the id
 * and the error flag together.
 */
package com.pelberio.mika.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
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
import com.pelberio.mika.ui.components.keepsKeyboard
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import java.util.UUID

/** 计划编辑弹窗：新建或编辑一个计划；校验错误留在弹窗内。 */
@Composable
fun PlanEditorDialog(
    original: TriggerDefinition?,
    newThreadId: String,
    onDismiss: () -> Unit,
    onSave: (TriggerDefinition) -> Unit,
) {
    // For a new plan the random UUID is made once per key, so the live preview and the saved
    // trigger share one id across recompositions instead of a fresh one each time.
    val newId = remember(original?.id) { original?.id ?: UUID.randomUUID().toString() }
    // Starts from the existing plan's draft, or from a new draft stamped with the current time; it
    // shares newId's key, so switching plans discards unsaved edits.
    var draft by remember(original?.id) {
        mutableStateOf(
            original?.let { it.toPlanDraft() }
                ?: newPlanDraft(System.currentTimeMillis()),
        )
    }
    // Errors stay hidden until the first failed save, so a half-filled form is not flagged while
    // the user is still typing.
    var attemptedSave by remember(original?.id) { mutableStateOf(false) }

    // 实时校验：未保存的值也按真实化求值；能算出结果就预览，出错则静默不预览。
    val candidate = runCatching {
        // Exceptions are captured, not thrown, so a bad draft never breaks composition; nowMillis
        // is read fresh on each pass, so a first time that was valid can turn invalid as the clock
        // moves on.
        draft.editedTrigger(
            original = original,
            newId = newId,
            newThreadId = newThreadId,
            nowMillis = System.currentTimeMillis(),
        )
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
                // Only PlanValidation failures map to messages; any other exception leaves this
                // null, so no error text appears for it even after a save attempt.
                val staticValidation = candidate.exceptionOrNull() as? PlanValidation
                // nextFireAt gets afterMillis one millisecond before now, and a blank timezone
                // falls back to the device zone; if nextFireAt throws, the result is null and no
                // preview line is shown.
                val previewText = preview?.let { trigger ->
                    runCatching {
                        trigger.nextFireAt(
                            afterMillis = System.currentTimeMillis() - 1,
                            timezone = draft.timezoneId.ifBlank { java.time.ZoneId.systemDefault().id },
                        )
                    }.getOrNull()?.let {
                        MikaTime.localizeFutureActivityTime(MikaTime.planScheduleWords(trigger, it))
                    }
                }
                // The body is capped at 520dp and scrolls past that, so long messages or
                // observation fields stay reachable.
                Column(
                    modifier = Modifier
                        .heightIn(max = 520.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Errors require both a validation failure and a prior save attempt; editing
                    // the draft until it is valid hides them again, because staticValidation is
                    // recomputed on every pass.
                    val showError = staticValidation != null && attemptedSave
                    PlanField(
                        value = draft.content,
                        onValueChange = { draft = draft.copy(content = it) },
                        label = tr(R.string.plans_field_message),
                        tag = "plan-editor-content",
                        singleLine = false,
                    )
                    // 唤醒条件：可选。
                    PlanField(
                        value = draft.wakeCondition,
                        onValueChange = { draft = draft.copy(wakeCondition = it) },
                        label = tr(R.string.plans_field_condition),
                        placeholder = tr(R.string.plans_condition_placeholder),
                        tag = "plan-editor-condition",
                        singleLine = false,
                    )

                    // 提醒 / 监听主体选择；下方按所选配置。
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Both chips read the single hasObservation flag, so exactly one is
                        // selected; switching only flips the flag, and the other group's fields
                        // stay in the draft.
                        PlanGroupChip(
                            selected = !draft.hasObservation,
                            text = tr(R.string.reminder_title),
                            tag = "plan-editor-body-reminder",
                            modifier = Modifier.weight(1f),
                            onClick = { draft = draft.copy(hasObservation = false) },
                        )
                        PlanGroupChip(
                            selected = draft.hasObservation,
                            text = tr(R.string.triggers_title),
                            tag = "plan-editor-body-watch",
                            modifier = Modifier.weight(1f),
                            onClick = { draft = draft.copy(hasObservation = true) },
                        )
                    }
                    // The branch is chosen by the lambda's watch value rather than
                    // draft.hasObservation, so the outgoing content keeps rendering its own side
                    // during the transition.
                    AnimatedContent(draft.hasObservation, label = "plan_body") { watch ->
                        if (watch) PlanObservationFields(draft) { draft = it } else {
                            // Errors are passed only to the time fields, so they are visible only
                            // while the reminder branch is shown; the observation branch gets no
                            // error input.
                            PlanTimeFields(
                                draft = draft,
                                onDraft = { draft = it },
                                firstTimeInvalid = showError &&
                                    staticValidation == PlanValidation.InvalidFirstTime,
                                unavailableReason = when {
                                    // Example: a draft with InvalidFirstTime before any save gives
                                    // null here; after one failed save, it gives
                                    // plans_need_future.
                                    !showError -> null
                                    // Here InvalidFirstTime is worded with plans_need_future,
                                    // while planValidationText would give plans_error_time for the
                                    // same reason.
                                    staticValidation == PlanValidation.InvalidFirstTime ->
                                        tr(R.string.plans_need_future)
                                    else -> staticValidation?.let { planValidationText(it) }
                                },
                            )
                        }
                    }
                    // Appears only when both the build and nextFireAt succeeded, whether or not a
                    // save has been tried.
                    if (previewText != null) {
                        Text(
                            tr(R.string.plans_preview, previewText),
                            color = MikaTheme.colors.ink3,
                            style = MikaType.caption,
                        )
                    }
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
                        draft.editedTrigger(
                            original = original,
                            newId = newId,
                            newThreadId = newThreadId,
                            nowMillis = System.currentTimeMillis(),
                        )
                    }.getOrElse {
                        // Any exception sets the flag, but only a PlanValidation produces visible
                        // text; the dialog stays open either way.
                        attemptedSave = true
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

/** 计划表单的单个输入框。 */
@Composable
private fun PlanField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    placeholder: String? = null,
) {
    // Multi-line fields show between two and five lines, and single-line fields exactly one; the
    // label and placeholder are plain text lambdas, and a placeholder is omitted when null.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth().testTag(tag).keepsKeyboard(),
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 2,
        maxLines = if (singleLine) 1 else 5,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}

/** 计划表单中带标签的开关行。 */
@Composable
private fun PlanSwitch(
    label: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    tag: String,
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
            onCheckedChange = onChange,
            modifier = Modifier.testTag(tag),
        )
    }
}

/** 校验原因对应的界面文案。 */
@Composable
private fun planValidationText(reason: PlanValidation): String = tr(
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
