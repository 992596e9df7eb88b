/*
 * Turns chat state into display text for the chat screen: captions for working cards, steer
 * badges, step summaries and source attributions. An answer is split into main text and evidence
 * either from a dedicated field or from the first evidence lead-in that EVIDENCE finds.
 * evidenceSource picks what backs an answer from run events, and placeLabel shortens each place
 * for display. The draft helpers copy the composer fields between ChatUi and ComposerDraft, and
 * rebuildForConversation resets everything else for a switched-to conversation.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.chat.SharedDraft
import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.PACKAGE_NAME_RE
import com.pelberio.mika.core.userscreen.UserScreenMessage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.task.SteerState
import java.net.URI

/** Marks a place that is a web site rather than an app. */
private const val SITE_PREFIX = "网站 "

/** A "依据：/证据：/来源：" lead-in at the start of a line or sentence. */
private val EVIDENCE = Regex("(^|\\n|[。.!！?？]\\s*)[\\s*#>\\-]*\\**(?:依据|证据|来源)\\**\\s*[:：]\\**")

/** Live caption for a working card: a waiting state's label, else the current line or the last step. */
fun liveLine(ex: Exchange): String? = when {
    // The first match wins, so the takeover, input, confirmation and queued states outrank
    // waitingForModel. Only when none applies does an empty line fall back to the last step's
    // text, giving null when there are no steps.
    ex.status is ExchangeStatus.NeedsTakeover -> tr(R.string.takeover_title)
    ex.status is ExchangeStatus.NeedsInput -> tr(R.string.chat_wait_answer)
    ex.status is ExchangeStatus.NeedsConfirmation -> tr(R.string.chat_wait_approval)
    ex.status is ExchangeStatus.Queued -> tr(R.string.chat_queued)
    ex.waitingForModel -> tr(R.string.chat_working)
    else -> ex.line.ifEmpty { null } ?: ex.steps.lastOrNull()?.text
}

/** Runtime badge for a steer's state; null while Pending or Withdrawn. */
fun steerLabel(state: SteerState, paused: Boolean = false): String? = when (state) {
    SteerState.Pending, SteerState.Withdrawn -> null
    // The paused flag only changes the Received badge; every other state ignores it.
    SteerState.Received -> tr(if (paused) R.string.steer_received_paused else R.string.steer_received)
    SteerState.Joined -> tr(R.string.steer_joined)
    SteerState.Next -> tr(R.string.steer_next)
    SteerState.Cancelled -> tr(R.string.steer_cancelled)
}

/** True if a queued follow-up carries neither a user screen nor an attached page. */
fun editableSteer(text: String): Boolean =
    !UserScreenMessage.has(text) && AttachedPage.parse(text).page == null

/** Single-line collapsed record for a settled turn: step count, plus its wall-clock span. */
fun stepsSummary(ex: Exchange): String {
    // With 3 steps and elapsedMs set, this gives the plural step count, then " · " and the
    // formatted duration. With elapsedMs null, it gives the count alone.
    val count = trPlural(R.plurals.chat_steps_done, ex.steps.size)
    return count + (ex.elapsedMs?.let { " · " + RunTimelineViewModel.duration(it) } ?: "")
}

/** Snapshot of the composer half of the UI state. */
internal fun ChatUi.draft(): ComposerDraft = ComposerDraft(
    input = input,
    attachments = attachments,
    quote = quote,
    followUpMode = followUpMode,
    sharedDraft = sharedDraft,
    importing = importing,
    rejected = rejectedAttachments,
    overLimit = overLimit,
)

/** Fresh UI state for a switched-to conversation, with the given input and attachments. */
private fun ChatUi.rebuildForConversation(
    id: String,
    exchanges: List<Exchange> = emptyList(),
    takeover: Takeover.Stage = Takeover.Stage.None,
    draft: String = "",
    sharedDraft: SharedDraft? = null,
    attachments: List<PendingAttachment> = emptyList(),
): ChatUi = copy(
    id,
    exchanges,
    null,
    PipUi(),
    ComposerMode.Idle,
    FollowUpMode.Steer,
    emptyList(),
    takeover,
    input = draft,
    attachments = attachments,
    importing = false,
    rejectedAttachments = emptyList(),
    overLimit = 0,
    sharedDraft = sharedDraft,
    notice = null,
    quote = null,
)

/** Prefers the dedicated evidence field when it is not blank; otherwise splits the evidence out of the answer text. */
fun answerParts(answer: String, evidence: String? = null): Pair<String, String?> = when {
    // A non-blank evidence field wins even when the answer text also holds a lead-in. Both strings
    // are trimmed.
    !evidence.isNullOrBlank() -> answer.trim() to evidence.trim()
    else -> splitEvidence(answer)
}

/**
 * What backs an answer: the model's latest reported sources when it reported any, else the screenshots of the last
 * step that took any, labelled with the newest place a screenshot names.
 */
fun evidenceSource(
    events: List<RunEvent>,
    appLabel: (String) -> String = { it },
): EvidenceSource {
    // The latest reported sources replace the inferred pairing; screenshot ids are deduped.
    events.filterIsInstance<RunEvent.Sources>().lastOrNull()
        ?.items?.takeIf { it.isNotEmpty() }?.let { named ->
            val sources = named.map { listOfNotNull(tr(R.string.step_number, it.step), it.place?.let { p -> placeLabel(p, appLabel) }, it.title).joinToString(" · ") }
            // Walking the items in reverse makes the newest item with a place supply the label.
            val place = named.asReversed().firstNotNullOfOrNull { it.place?.let { p -> placeLabel(p, appLabel) } }
            // Media ids from all items are merged, and distinct keeps the first occurrence of each
            // id in order.
            return EvidenceSource(place, named.flatMap { it.mediaIds }.distinct(), sources)
        }
    // This is reached only when there is no Sources event, or the latest one has no items.
    val shots = events.filterIsInstance<RunEvent.Media>()
    // Only screenshots from the highest step number back the answer, so steps 2, 5 and 5 keep the
    // two step-5 shots. With no Media events at all, the result has a null place and no
    // screenshots.
    val backing = shots.maxOfOrNull { it.step }?.let { step -> shots.filter { it.step == step } } ?: return EvidenceSource(null, emptyList())
    // A web site is named without its prefix; anything else is resolved through the app label.
    val labelled = shots.lastOrNull { it.place != null }?.place?.let {
        // The label comes from the last Media with a place in any step, not only the backing step,
        // and it skips placeLabel. Non-site places therefore always go through appLabel.
        if (it.startsWith(SITE_PREFIX)) it.removePrefix(SITE_PREFIX) else appLabel(it) }
    return EvidenceSource(labelled, backing.map { it.mediaId }.distinct())
}

/**
 * Site places lose their prefix, and http or https places are reduced to their host. Names
 * matching PACKAGE_NAME_RE are resolved through appLabel, and anything else is returned as is.
 */
private fun placeLabel(place: String, appLabel: (String) -> String): String? = when {
    place.startsWith(SITE_PREFIX) -> place.removePrefix(SITE_PREFIX)
    // If URI parsing throws or yields no host, the full place string is shown instead.
    place.startsWith("http://") || place.startsWith("https://") -> runCatching { URI(place).host }.getOrNull() ?: place
    place.matches(PACKAGE_NAME_RE) -> appLabel(place)
    else -> place
}

/** One line of attribution: the place that was read, and how many screens back it. */
fun sourceLabel(source: EvidenceSource?): String =
    listOfNotNull(
        tr(R.string.source_label),
        source?.place,
        source?.screenshots?.size?.takeIf { it > 0 }?.let { trPlural(R.plurals.screenshots, it) },
    ).joinToString(" · ")

/**
 * Only the first lead-in is used; any later lead-ins stay inside the evidence text.
 */
fun splitEvidence(answer: String): Pair<String, String?> {
    EVIDENCE.find(answer)?.let { m ->
        val evidence = answer.substring(m.range.last + 1).trim()
        // The cut falls after group 1, so the main text keeps the sentence end before the lead-in,
        // such as "。". A lead-in at the very start leaves the main text empty.
        val main = answer.substring(0, m.range.first + m.groupValues[1].length).trim()
        // Both halves must be non-empty; otherwise the whole trimmed answer is returned with null
        // evidence.
        if (evidence.isNotEmpty() && main.isNotEmpty()) return main to evidence
    }
    return answer.trim() to null
}
