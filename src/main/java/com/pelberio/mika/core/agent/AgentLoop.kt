/*
 * The agent loop of one run. The system prompt and the conversation (earlier turns, the goal,
 * then every model reply and tool result) go to ChatModel.complete together with the tool specs;
 * each tool call the model makes runs through the ToolDispatcher behind the operation guards and
 * the approval rule, and its result is fed back. A reply without tool calls is the answer and ends
 * the run as Succeeded; StopRules decide every other ending. Steers from the inbox join the
 * conversation between steps, confirmations and takeovers wait on the inbox, and cancel() stops
 * the loop, which then ends as Cancelled. A tool's ask waits on the inbox for the user's answer,
 * which follows its result.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.action.ActionRisk
import com.pelberio.mika.core.action.ApprovalSettings
import com.pelberio.mika.core.action.ConfirmChoice
import com.pelberio.mika.core.action.OutwardPacing
import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.guard.OperationGuards
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunRecords
import com.pelberio.mika.core.record.RunSink
import com.pelberio.mika.core.risk.IrrevAction
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.InputReceipt
import com.pelberio.mika.core.run.RunInbox
import com.pelberio.mika.core.run.RunInput
import com.pelberio.mika.core.run.RunProvenance
import com.pelberio.mika.core.tool.Outcome
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.fail
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * [gate] is the approval rule when [approvalSettings] is absent; otherwise that is read before
 * every step. [beforeStep] holds the loop before each step and reports its waits (null: none).
 */
class AgentLoop(
    private val model: ChatModel,
    private val tools: ToolDispatcher,
    private val system: String,
    private val maxSteps: Int,
    private val gate: ApprovalSettings = ApprovalSettings.ASK,
    private val approvalSettings: (() -> ApprovalSettings)? = null,
    private val startedAutonomous: Boolean = false,
    private val speed: SpeedFlags = SpeedFlags(),
    private val canSpawn: Boolean = true,
    private val outwardPacing: OutwardPacing? = null,
    private val inbox: RunInbox = RunInbox(),
    private val sink: RunSink = RunSink {},
    private val records: RunRecords? = null,
    private val provenance: RunProvenance = RunProvenance(),
    private val threadId: String = "",
    private val beforeStep: (suspend ((TaskState?) -> Unit) -> Unit)? = null,
) {
    private val _state = MutableStateFlow<TaskState>(TaskState.Idle)
    val state: StateFlow<TaskState> = _state.asStateFlow()

    /** The question waiting on the user right now, or null. */
    @Volatile
    var activeAsk: Delivery.Ask? = null
        private set

    /** The goal with the steers that joined it, once the run has started. */
    @Volatile
    var taskText: String? = null
        private set

    /** Memory entries the run's searches turned up. */
    val usedMemoryIds: List<String> get() = tools.ctx.memorySearchCandidates()?.toList().orEmpty()

    private val guards = OperationGuards()

    /** Runs the task [goal] after the [prior] turns of the conversation; returns its end state. */
    suspend fun run(goal: String, prior: List<Turn>): TaskState = coroutineScope {
        val work = async { steps(goal, prior) }
        inbox.bind { work.cancel() }
        val end = try {
            work.await()
        } catch (e: CancellationException) {
            // Only a cancel through the inbox ends the run here; a cancelled caller rethrows.
            if (!isActive) throw e
            TaskState.Cancelled
        }
        activeAsk = null
        _state.value = end
        end
    }

    private suspend fun steps(goal: String, prior: List<Turn>): TaskState {
        taskText = goal
        if (startedAutonomous) sink.event(RunEvent.State(now(), "started_autonomous"))
        val messages = ArrayList<Message>()
        Conversation.context(prior)?.let { messages += it }
        messages += Message(Role.User, listOf(Part.Text(goal)), Author.User)
        val specs = tools.definitions().filter { canSpawn || !it.name.startsWith("spawn") }
        var step = 0
        while (true) {
            step++
            if (step > maxSteps) return StopRules.stepLimit(maxSteps)
            val running = TaskState.Running(step, "")
            beforeStep?.invoke { waiting -> _state.value = waiting ?: running }
            for (s in inbox.takeSteers()) {
                messages += Message(Role.User, listOf(Part.Text(s.text)), Author.User)
                taskText = "${taskText.orEmpty()}\n${s.text}"
                sink.event(RunEvent.State(now(), "steer_received", s.messageId))
            }
            _state.value = running
            val reply = try {
                model.complete(system, messages, specs)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return StopRules.modelFailed(e)
            }
            messages += Message(Role.Assistant, reply.parts, Author.Mika)
            val text = reply.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }.trim()
            val calls = reply.parts.filterIsInstance<Part.ToolCall>()
            if (calls.isEmpty()) return if (text.isEmpty()) StopRules.noAnswer() else TaskState.Succeeded(text)
            val results = ArrayList<Part>()
            val images = ArrayList<Part>()
            for (call in calls) {
                _state.value = running.copy(tool = call.name, narration = text.ifEmpty { null })
                val (exec, stop) = runCall(call, step)
                val content = exec.content.toString()
                results += Part.ToolResult(call.id, content, exec.content["ok"] == JsonPrimitive(false))
                if (model.capabilities.vision) exec.images.forEach { images += Part.Image(it) }
                sink.event(RunEvent.ToolResult(now(), step, call.name, content, tool_call_id = call.id))
                val peek = exec.outcome as? Outcome.UserPeek
                // done and review only inform: the run tells the user with a notification and goes on.
                if (peek != null && peek.reason in NO_TAKEOVER) sink.event(RunEvent.State(now(), "notify_user", peek.message))
                if (peek != null && peek.reason !in NO_TAKEOVER) {
                    takeover(peek)?.let { images += Part.Text(it) }
                }
                (exec.outcome as? Outcome.Ask)?.let { images += Part.Text(answer(it)) }
                val end = exec.outcome?.let { StopRules.afterAction(it, stop) } ?: stop?.let(StopRules::guard)
                if (end != null) return end
            }
            // Screens seen earlier are dropped unless they are to stay inline.
            if (!speed.inlineScreen) dropOldImages(messages)
            messages += Message(Role.Tool, results, Author.Mika)
            if (images.isNotEmpty()) messages += Message(Role.User, images, Author.Mika)
        }
    }

    /** One tool call behind the guards and the approval rule; a stopping guard verdict comes along. */
    private suspend fun runCall(call: Part.ToolCall, step: Int): Pair<ToolExecution, GuardVerdict?> {
        val tool = tools.tool(call.name) ?: return tools.unknown(call.name) to null
        val args = runCatching { Json.parseToJsonElement(call.argsJson.ifBlank { "{}" }) as? JsonObject }.getOrNull()
            ?: return fail("invalid_arguments", "arguments must be a JSON object") to null
        val name = tool.def.name
        guards.before(name, args)?.let { v ->
            return fail(if (v.stop) "guard_stopped" else "guard_warning", "This call was refused: ${v.code}.") to v.takeIf { it.stop }
        }
        val risk = tool.approvalRisk(args)
        val rule = approvalSettings?.invoke() ?: gate
        if (rule.irreversibleNeedsApproval && risk.level == ActionRisk.Irreversible) {
            if (provenance.attendance == Attendance.Unattended) {
                return fail("approval_unavailable", "This step needs the user's approval, and nobody can give it now.") to null
            }
            val request = risk.request ?: ConfirmationRequest(IrrevAction.other, "", name, null)
            if (!confirmed(request)) return fail("user_declined", "The user declined this step.") to null
        }
        if (risk.level == ActionRisk.External) outwardPacing?.pause()
        val exec = tools.execute(tool, args, step)
        val verdict = guards.after(name, args, exec)
        if (tool.logged) {
            sink.event(
                RunEvent.Activity(
                    now(), step, tool.label, tool.logTarget(args, exec, tools.ctx)?.takeIf { it.isNotBlank() },
                    failed = exec.content["ok"] == JsonPrimitive(false),
                ),
            )
        }
        return exec to verdict?.takeIf { it.stop }
    }

    /** Waits for the user's choice on [request]. */
    private suspend fun confirmed(request: ConfirmationRequest): Boolean {
        activeAsk = Delivery.Ask(UUID.randomUUID().toString(), threadId, UUID.randomUUID().toString(), Delivery.Ask.Kind.Confirm, request.detail)
        try {
            val input = inbox.await({ it is RunInput.Confirm }) { _state.value = TaskState.WaitingConfirmation(request) } as RunInput.Confirm
            return input.choice == ConfirmChoice.Once
        } finally {
            activeAsk = null
        }
    }

    /** Asks the user [ask] and waits for the answer; returns it as the note for the model. */
    private suspend fun answer(ask: Outcome.Ask): String {
        if (provenance.attendance == Attendance.Unattended) return "Nobody can answer questions in this run; go on without the answer or end the task."
        val askId = UUID.randomUUID().toString()
        activeAsk = Delivery.Ask(UUID.randomUUID().toString(), threadId, askId, Delivery.Ask.Kind.Input, ask.prompt)
        try {
            val input = inbox.await({ it is RunInput.Answer && (it.askId == null || it.askId == askId) }) {
                _state.value = TaskState.WaitingInput(ask.prompt, ask.options)
            } as RunInput.Answer
            return "The user answered: ${input.text}"
        } finally {
            activeAsk = null
        }
    }

    /** Hands the screen to the user and waits for it back; returns the note for the model. */
    private suspend fun takeover(peek: Outcome.UserPeek): String? {
        if (provenance.attendance == Attendance.Unattended) return null
        val back = (inbox.await({ it is RunInput.HandBack }) { _state.value = TaskState.WaitingTakeover(peek.reason, peek.message) } as RunInput.HandBack).result
        sink.event(RunEvent.State(now(), "hand_back", back.kind.wire))
        return "The user took over the screen (${peek.reason}) and ended it: ${back.kind.wire}" +
            back.detail?.let { "; stopped at $it" }.orEmpty()
    }

    private fun dropOldImages(messages: MutableList<Message>) {
        messages.replaceAll { m ->
            if (m.role == Role.User && m.author == Author.Mika && m.parts.any { it is Part.Image }) {
                m.copy(parts = m.parts.filterNot { it is Part.Image }.ifEmpty { listOf(Part.Text("(earlier screen)")) })
            } else {
                m
            }
        }
    }

    /** Answers the confirmation waited on. */
    suspend fun confirm(choice: ConfirmChoice) {
        inbox.send(RunInput.Confirm(choice))
    }

    fun answerConfirmation(choice: ConfirmChoice): InputReceipt = inbox.send(RunInput.Confirm(choice))

    fun answerInput(text: String): InputReceipt = inbox.send(RunInput.Answer(text, activeAsk?.askId))

    /** Withdraws the ask [askId]: a confirmation is declined; false when it is not the active ask. */
    fun cancelInput(askId: String): Boolean {
        val ask = activeAsk?.takeIf { it.askId == askId } ?: return false
        return ask.kind == Delivery.Ask.Kind.Confirm &&
            inbox.send(RunInput.Confirm(ConfirmChoice.Deny)) == InputReceipt.Accepted
    }

    fun cancel() = inbox.cancel()

    /** The activities recorded for [runId], or null without a record. */
    fun recordedActivities(runId: String): List<RunEvent.Activity>? =
        records?.events(runId)?.filterIsInstance<RunEvent.Activity>()

    /** Takes the judged outcome of the finished run into its record. */
    fun noteOutcome(outcome: RunOutcome) {
        sink.event(RunEvent.State(now(), "outcome", outcome.wire))
    }

    private fun now() = System.currentTimeMillis()

    private companion object {
        /** notify_user reasons that only tell the user something and need no takeover. */
        val NO_TAKEOVER = setOf("done", "review")
    }
}
