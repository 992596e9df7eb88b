/*
 * Builds the JSON results returned for actions that were refused and not run. content chooses the
 * shape by RefusalStyle: Model gets full guidance sentences, Script gets a fixed line per code,
 * and Code gets compact code-based messages. Most results go through notRun for the shared ok,
 * error, message and executed fields, but required and mismatch build their own objects, which
 * have no executed field. Messages combine fixed text, Feedback lookups and the matched
 * Irreversible's action name and matched text. The object holds no state, so calls can come in any
 * order.
 */
package com.pelberio.mika.core.action

import com.pelberio.mika.core.gate.Irreversible
import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.risk.IrrevAction
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds the JSON results for actions that were refused and not run, worded
 * for the [RefusalStyle] that reads them.
 */
object Refusals {
    /** Error code of the own-app refusal; its message comes from [Feedback]. */
    const val OWN_APP = "own_app"

    /** Rule sentence appended to the confirmation-required message. */
    const val SINGLE_USE = "One approval lets through only the next matching action, and that action uses it up whether it succeeds or not."

    /**
     * Tells the agent to hand a payment to the user through hand_to_user
     * instead of asking with request_confirmation.
     */
    const val PAYMENT_TAKEOVER =
        "The user completes payment with their own hands; do not use " +
            "request_confirmation: after opening the payment page, call " +
            "hand_to_user(reason=payment), with item as the product " +
            "(variant, quantity), amount as the amount due shown on screen, " +
            "and address as the delivery address."

    /**
     * The refusal for a run that cannot collect the user's approval. It is
     * neither recoverable nor counted as a failure.
     */
    fun unavailable(): JsonObject = notRun(
        "approval_unavailable",
        Feedback["approval.unavailable"],
    ) {
        put("executed", false)
        // recoverable=false tells the reader not to retry. counts_as_failure=false keeps this
        // refusal from being scored as a failed step.
        put("recoverable", false)
        put("counts_as_failure", false)
    }

    /**
     * Turns a refusal code into a result for the given style. For Model with a hit, a null reason
     * gives required(hit) and a non-null reason gives mismatch(hit, reason). A non-empty before
     * list adds a guard array. For example, hit=pay, reason=null and before empty returns the
     * payment takeover object unchanged. For Script, a code outside the listed ones throws through
     * error().
     */
    fun content(
        code: String,
        style: RefusalStyle,
        before: List<GuardVerdict>,
        hit: Irreversible?,
        reason: String?,
    ): JsonObject = when (style) {
        // The model gets full sentences; money refusals also carry the guard
        // verdicts that came before them.
        RefusalStyle.Model -> if (code == "approval_unavailable") {
            // Not counted as a failure: the run could not ask the user.
            notRun(
                code,
                "This step spends money, but this run cannot collect the user's approval. " +
                    "The action was not run. Do not retry this action in this run; " +
                    "explain the limitation to the user.",
            ) {
                // hit is nullable here, so action and matched are added only when a match exists.
                if (hit != null) {
                    put("action", hit.action.name)
                    put("matched", hit.matched)
                }
                // This matches unavailable(), but with the Model wording and without the
                // recoverable field.
                put("counts_as_failure", false)
            }
        } else if (hit == null) {
            // Without a matched action the code itself is the message, except
            // for own_app, which has its own sentence.
            notRun(code, if (code == "own_app") Feedback["own_app"] else code)
        } else {
            (if (reason != null) mismatch(hit, reason) else required(hit)).let { o ->
                if (before.isEmpty()) o else JsonObject(o + ("guard" to JsonArray(before.map { it.toJson() })))
            }
        }

        // Scripts get a fixed line per code; an unknown code is an error.
        RefusalStyle.Script -> when (code) {
            "confirmation_required" -> "this step spends money (${hit?.matched})"
            "confirmation_mismatch" -> "this payment step (${hit?.matched}) does not match what " +
                "the user approved ($reason)"
            "target_unresolved" -> "that ref is not on the latest snapshot; call mika.snapshot() again"
            "own_app" -> Feedback["own_app"]
            "approval_unavailable" -> "this step spends money and this run cannot get the " +
                "user's approval; the action was not run"
            "guard_warning" -> "Mika's operation guard flagged this action; it was not run."
            "guard_stopped" -> "Mika's operation guard stopped the task."
            else -> null
        }?.let { message ->
            notRun(code, message) {
                // Script results carry the matched action only when hit is non-null. The message
                // line still interpolates hit?.matched directly.
                if (hit != null) {
                    put("action", hit.action.name)
                    put("matched", hit.matched)
                }
            }
        } ?: error("unknown refusal $code")

        // Code keeps the message compact; a guard stop names the first
        // verdict's code and is marked recoverable.
        RefusalStyle.Code -> notRun(
            error = code,
            message = if (code == "guard_stopped" && before.isNotEmpty()) "guard_stopped:${before.first().code}" else code,
        ) {
            // An empty before list adds neither guard nor guard_code. Otherwise guard_code repeats
            // the first verdict's code.
            if (before.isNotEmpty()) {
                put("guard", JsonArray(before.map { v -> v.toJson() }))
                put("guard_code", before.first().code)
            }
            // Only guard_stopped gets the retry guidance and the recoverable flag. Other codes in
            // Code style carry just the base fields and any guard data.
            if (code == "guard_stopped") {
                put(
                    "message",
                    "Mika's operation guard stopped this tool call (not a Hub disconnect). " +
                        "The phone will use a fresh remote session on the next call; retry " +
                        "phone_observe or ask the user to tap Reset on the phone.",
                )
                put("recoverable", true)
            }
        }
    }

    /** Refusal for a step that spends money and has no approval yet. */
    private fun required(hit: Irreversible): JsonObject = buildJsonObject {
        // The fields are built directly rather than through notRun, so this object has no executed
        // field.
        put("ok", false)
        put("error", "confirmation_required")
        put("action", hit.action.name)
        put("matched", hit.matched)
        put(
            "message",
            if (hit.action == IrrevAction.pay) {
                "This step is a payment, so it was not run. $PAYMENT_TAKEOVER"
            } else {
                "This step spends money (${hit.action.name}), so it was not run. First call " +
                    "request_confirmation saying where, what is bought and how much it costs, " +
                    "and do it after the user approves. $SINGLE_USE"
            },
        )
        // recoverable=true because the agent can get approval and try the step again. The refusal
        // also does not count as a failure.
        put("recoverable", true)
        put("counts_as_failure", false)
    }

    /**
     * Refusal for a step that does not match the action the user approved;
     * that approval is void and the step was not run.
     */
    private fun mismatch(hit: Irreversible, reason: String): JsonObject = buildJsonObject {
        put("ok", false)
        put("error", "confirmation_mismatch")
        put("action", hit.action.name)
        put("matched", hit.matched)
        // The reason appears both as its own field and inside the message, so readers can use
        // either one.
        put("reason", reason)
        put(
            "message",
            "This step does not match the action the user approved ($reason). " +
                "That approval is void, and this step was not run. If it still needs " +
                "doing, call request_confirmation again describing this step truthfully, " +
                "and do it right after the user approves.",
        )
        // Like required, this is recoverable and not counted as a failure, since a new
        // request_confirmation can authorize the step.
        put("recoverable", true)
        put("counts_as_failure", false)
    }

    /**
     * The common shape of a step that was not run: `ok=false`,
     * `executed=false`, the error code and a message, plus any extra fields.
     */
    private fun notRun(
        error: String,
        message: String,
        extra: JsonObjectBuilder.() -> Unit = {},
    ): JsonObject = buildJsonObject {
        put("ok", false)
        put("error", error)
        put("message", message)
        put("executed", false)
        // extra runs after the four base fields, so it can add keys. A key put again replaces its
        // earlier value.
        extra()
    }
}
