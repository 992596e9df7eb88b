/*
 * Turns agent task states and stored turns into the chat screen's exchange model, and turns an
 * exchange's recorded actions into step rows. While a task is Running, state() adds step notes to
 * the exchange, and every later non-idle state clears the preview and the waiting flag. fromTurn
 * rebuilds a finished exchange from a saved Turn. rows() then reads the exchange's activities and
 * notes to build step rows. Only the last row's state depends on the exchange status. Parked keeps
 * an exchange together with the screen and picture-in-picture flags that the instance also holds.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.confirm.ConfirmationCopy
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.agent.AttachmentLines
import com.pelberio.mika.core.agent.Conversation
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.PACKAGE_NAME_RE
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.task.SteerNote
import com.pelberio.mika.task.SteerState
import com.pelberio.mika.task.TaskGate
import kotlinx.coroutines.flow.StateFlow

class ChatViewModel {

    private var pipClosed = false
    private var screenSeen = false
    internal val appLabel: (String) -> String
    private val activities: StateFlow<List<RunEvent.Activity>>

    companion object {
        /** Groups a run's actions by step, each with its tool and target labels. */
        private fun actionsOf(
            activities: List<RunEvent.Activity>,
            appLabel: (String) -> String,
            toolLabel: (String) -> String,
        ): Map<Int, List<StepAction>> =
            activities.groupBy { it.step }.mapValues { (_, list) ->
                list.map { a ->
                    StepAction(toolLabel(a.label), a.target?.let { where(it, appLabel) }, a.effect, a.failed)
                }
            }

        /** Applies a task state to the exchange it belongs to. */
        private fun state(ex: Exchange, s: TaskState, appLabel: (String) -> String): Exchange = when (s) {
            // Idle returns the exchange unchanged, so its earlier status, notes and preview stay
            // as they were.
            TaskState.Idle -> ex

            is TaskState.Running -> {
                val progress = s.progress?.let { StatusCopy.progress(it) }
                // Narration takes priority over reason, and blank text counts as nothing said.
                val said = (s.narration ?: s.reason)?.takeIf { it.isNotBlank() }
                // Nothing to show yet: no progress, no tool and nothing said.
                val waiting = progress == null && s.tool == null && said == null
                // Adding a pair to the notes map replaces any earlier note for that step: if step
                // 3 says "open" and then "scroll", notes[3] becomes "scroll". Step 0 never gets a
                // note. The status line shows progress first, then what was said, and is empty
                // while waiting.
                ex.copy(
                    status = ExchangeStatus.Working,
                    waiting = waiting,
                    preview = s.preview,
                    notes = if (s.step > 0 && said != null) ex.notes + (s.step to said) else ex.notes,
                    statusLine = if (waiting) "" else progress ?: said ?: "",
                )
            }

            is TaskState.Held -> ex.copy(
                status = when {
                    // The LOCKED check comes first, so a locked gate shows as waiting for unlock
                    // even if its reason is also marked queued.
                    s.reason == TaskGate.LOCKED -> ExchangeStatus.WaitingUnlock
                    s.reason.queued -> ExchangeStatus.Queued(s.reason.why)
                    else -> ExchangeStatus.Paused(s.reason.why, s.reason.resumable)
                },
                waiting = false,
                preview = null,
            )

            is TaskState.WaitingTakeover -> ex.copy(
                status = ExchangeStatus.NeedsTakeover(s.reason, s.message, s.item, s.amount, s.address),
                waiting = false,
                preview = null,
            )

            is TaskState.WaitingInput -> ex.copy(
                status = ExchangeStatus.NeedsInput(s.prompt, s.options),
                waiting = false,
                preview = null,
            )

            is TaskState.WaitingConfirmation -> ex.copy(
                status = ExchangeStatus.NeedsConfirmation(
                    ConfirmationCopy.title(s.request),
                    ConfirmationCopy.detail(s.request, appLabel(s.request.app)),
                    ConfirmationNotifier.requestKey(s),
                ),
                waiting = false,
                preview = null,
            )

            is TaskState.Succeeded -> ex.copy(
                status = ExchangeStatus.Done(s.answer.trim(), null, s.verified, s.note, s.unconfirmed, s.reviewed),
                waiting = false,
                preview = null,
                statusLine = "",
            )

            is TaskState.Failed -> ex.copy(
                status = ExchangeStatus.Failed(s.reason),
                waiting = false,
                preview = null,
                statusLine = "",
            )

            // A live cancellation has no stop summary, while a cancelled turn rebuilt by fromTurn
            // does.
            TaskState.Cancelled -> ex.copy(
                status = ExchangeStatus.Cancelled(),
                waiting = false,
                preview = null,
                statusLine = "",
            )
        }

        // Builds one row per shown activity, in recorded order, with an optional note for the
        // step.
        internal fun rows(
            ex: Exchange,
            toolLabel: (String) -> String,
            appLabel: (String) -> String,
        ): List<StepRow> {
            val out = mutableListOf<StepRow>()
            val annotated = mutableSetOf<Int>()
            for (a in ex.activities) {
                val where = a.target?.let { where(it, appLabel) }

                // A minor read only earns its own row when it failed, or named a
                // target.
                if (a.kind == "observe") {
                    // A successful observe with no target produces no row.
                    if (where == null && !a.failed) continue
                    var title = when {
                        where == null -> toolLabel(a.label)
                        // If the viewed-part text can't be resolved, the title falls back to the
                        // plain viewed text for the same target.
                        a.title?.takeIf(String::isNotBlank) != null ->
                            tr(
                                R.string.step_viewed_part, where, a.title,
                            ) ?: tr(R.string.step_viewed, where)
                        else -> tr(R.string.step_viewed, where)
                    }
                    val text = if (a.failed) tr(R.string.step_failed) else ""
                    // Only the row just before is compared, so repeated identical observe rows
                    // collapse, but A, B, A keeps both A rows. Observe rows never carry a note.
                    if (out.lastOrNull()?.let { it.title == title && it.subtitle == text } != true)
                        out += StepRow(a.step, title, text, StepState.Ok)
                    continue
                }

                // The think note appears once; the repeated ones just drop out.
                val note = if (!annotated.add(a.step)) "" else ex.notes[a.step] ?: ""
                // With no target the title is just the tool label; otherwise it is "tool ·
                // target".
                val title = listOfNotNull(toolLabel(a.label), where).joinToString(" · ")
                val text = if (a.failed) tr(R.string.step_failed) else ""
                out += StepRow(a.step, title, text, StepState.Ok, note)
            }
            // Returning early keeps the last-row update below from running on an empty list.
            if (out.isEmpty()) return out
            // Statuses such as held, queued or needing input leave the last row in Wait.
            val state = when (ex.status) {
                ExchangeStatus.Working -> StepState.Run
                is ExchangeStatus.Done -> StepState.Ok
                is ExchangeStatus.Failed, is ExchangeStatus.Cancelled -> StepState.Dim
                else -> StepState.Wait
            }
            // Only the final row takes the status-based state; all earlier rows stay Ok.
            out[out.lastIndex] = out.last().copy(state = state)
            return out
        }

        // A blank target shows no location. The prefix "网站 " is removed, and a target that matches
        // the package-name pattern is shown as its app label.
        private fun where(target: String, appLabel: (String) -> String): String? = when {
            target.isBlank() -> null
            target.startsWith("网站 ") -> target.removePrefix("网站 ")
            target.matches(PACKAGE_NAME_RE) -> appLabel(target)
            else -> target
        }

        // Rebuilds a saved turn; any status string other than the three handled here becomes
        // Failed, with the outcome as its reason.
        private fun fromTurn(t: Turn): Exchange {
            val status = when {
                // An unverified turn becomes Done with verified set to false and keeps its note
                // and unconfirmed data.
                t.status == "unverified" -> {
                    val (answer, trail) = answerParts(t.outcome)
                    ExchangeStatus.Done(answer, trail, false, t.note, t.unconfirmed)
                }

                t.status == "cancelled" -> ExchangeStatus.Cancelled(Conversation.stopSummary(t))

                // A succeeded turn keeps only the answer and trail and uses Done's defaults for
                // the rest.
                t.status == "succeeded" -> {
                    val (answer, trail) = answerParts(t.outcome)
                    ExchangeStatus.Done(answer, trail)
                }

                else -> ExchangeStatus.Failed(t.outcome)
            }
            // A rebuilt exchange has no activities, so rows() returns nothing for it. Steers get
            // ids "turn-0", "turn-1", and so on. A missing or empty reply at a given index becomes
            // null.
            return Exchange(
                t.userText, emptyList(), status, false, t.runId,
                memory = t.memoryNotes, usedMemory = t.usedMemory, skillNotes = t.skillNotes,
                steers = t.steers.mapIndexed { i, text ->
                    SteerNote(
                        "turn-$i", text, SteerState.Joined,
                        t.interruptedReplies.getOrNull(i)?.takeIf { it.isNotEmpty() },
                        t.finishedReplies.getOrNull(i)?.takeIf { it.isNotEmpty() },
                    )
                },
                keptPage = t.keptPage, keptPageExpired = t.keptPageClosed,
            )
        }

        /** Fold the attached files into the message text. */
        internal fun withAttachments(text: String, files: List<Pair<String, Long>>): String =
            AttachmentLines.composeBytes(text, files)

        /** A short label for a size in bytes. */
        fun sizeLabel(bytes: Long): String = AttachmentLines.sizeLabel(bytes)
    }

    /** An exchange set aside together with its screen and picture-in-picture flags. */
    private class Parked(
        val exchange: Exchange,
        val screenSeen: Boolean,
        val pipClosed: Boolean = false,
    )
}
