/*
 * Builds the JSON replies that tools return and looks up their wording in Feedback. Success
 * replies start with ok set to true, and failures carry ok false, error, message and recoverable.
 * The refExpired and invalid helpers narrow fail to one error code each, and failCode takes its
 * message from FAILURE_MESSAGES. The failure map is read once, on first use, while each HINT_,
 * NOTE_ and other text property calls Feedback.get on every read, so it reflects Feedback at
 * access time.
 */
package com.pelberio.mika.core.tool

import com.pelberio.mika.core.prompt.Feedback
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Canonical failure messages by code, taken from the `failure.` section of
 * [Feedback] on first use. */
val FAILURE_MESSAGES: Map<String, String> by lazy {
    // Keys are whatever Feedback.section yields for the failure. prefix. Because failCode uses
    // getValue, a code with no entry throws NoSuchElementException instead of producing a reply.
    Feedback.section("failure.")
}

/** Build a JSON object with `ok` set to true, then let the caller add its
 * fields. */
fun okObj(b: JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject {
    // This is written before the caller's block, so ok is the first key, and a caller that puts ok
    // again replaces its value in that same position.
    put("ok", true)
    b()
}

/** Successful tool result: `{ ok:true, … }` with the caller's fields. */
fun ok(b: JsonObjectBuilder.() -> Unit) = ToolExecution(okObj(b))

/** Failure result with the fields `ok`, `error`, `message` and
 * `recoverable`, in that order. */
fun fail(error: String, message: String, recoverable: Boolean = true) = ToolExecution(buildJsonObject {
    // The error field holds the code, such as ref_expired or invalid_arguments. refExpired adds
    // cause after these four keys, because adding a pair to the map appends it at the end.
    put("ok", false); put("error", error); put("message", message)
    // Defaults to true, so a failure is marked not recoverable only when the caller passes false.
    put("recoverable", recoverable)
})

/** `ref_expired` failure that also carries the [cause] as its own field. */
fun String.refExpired(cause: String) =
    ToolExecution(JsonObject(fail("ref_expired", this).content +
        ("cause" to JsonPrimitive(cause))))

/** Malformed call arguments. */
fun invalid(e: ArgError): ToolExecution =
    fail("invalid_arguments", e.message ?: "invalid arguments")

/** Failure whose message comes from [FAILURE_MESSAGES] for the given code. */
fun failCode(code: String): ToolExecution =
    fail(code, FAILURE_MESSAGES.getValue(code))

/** App-switch notice; [byTarget] picks the wording for a switch caused by the
 * target versus an interruption. */
fun switchHint(pkg: String, byTarget: Boolean): String =
    if (byTarget) Feedback.format("switch.by_target", "pkg" to pkg)
    else Feedback.format("switch.interruption", "pkg" to pkg)

/** Hint for a tap that changed nothing. */
val HINT_TAP_UNCHANGED: String get() = Feedback.get("tap_unchanged")

/** Protected-app hint. */
val HINT_PROTECTED: String get() = Feedback.get("protected")

/** No display frame is available for capture. */
val HINT_DISPLAY_CAPTURE: String get() = Feedback.get("display_capture_unavailable")

/** Payment or verification handoff hint. */
val HINT_PAYMENT_TAKEOVER: String get() = Feedback.get("payment_takeover")

/** A browser is in the foreground that is not supported. */
val HINT_UNSUPPORTED_BROWSER: String get() = Feedback.get("unsupported_browser")

/** Hint for a payment page. */
val HINT_PAYMENT_PAGE: String get() = Feedback.get("payment_page")

/** The page has not settled yet. */
val HINT_NOT_SETTLED: String get() = Feedback.get("not_settled")

/** Note that a capture's content is not trusted. */
val CAPTURE_UNTRUSTED: String get() = Feedback.get("capture_untrusted")

// ── Observation-tool constants ──

/** Note that the screen changed while it was being read. */
val NOTE_CHANGED_DURING_READ: String get() = Feedback.get("changed_during_read")

/** Note that download file names are not trusted. */
val DOWNLOAD_NAMES_UNTRUSTED: String get() = Feedback.get("download_names_untrusted")
