/*
 * Gathers the chat screen's user-facing text: greetings, example tasks, session titles, status
 * subtitles, step and action lines, and composer placeholders. Most values are getters or
 * functions that call tr or trPlural on each access, so they follow the current locale instead of
 * being fixed at first use. Title helpers pass text through the other objects' word extractors,
 * then keep one line and cut it by code points. Status helpers map ExchangeStatus to text.
 * subtitle and paused treat the same waiting states alike, but WaitingUnlock gets its own notice
 * in subtitle.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.core.cap.web.AttachedPage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural

/**
 * UI copy. One string bank. Locale-bound message helpers resolve through string resources;
 * title helpers work on plain text only.
 */
internal object ChatCopy {
    /**
     * Plain text, not a resource, so it reads the same in every locale.
     */
    const val APP_TITLE = "Mika"
    const val VISIBLE_STEPS = 5

    // ---- Greeting ------------------------------------------------------------

    /** A single greeting line for the given hour of the day. */
    fun greeting(hour: Int): String = when (hour) {
        in 5..10 -> tr(R.string.chat_greeting_morning)
        in 11..12 -> tr(R.string.chat_greeting_noon)
        in 13..17 -> tr(R.string.chat_greeting_afternoon)
        in 18..22 -> tr(R.string.chat_greeting_evening)
        else -> tr(R.string.chat_greeting_night)
    }

    /** Prompt shown when the chat has no history yet. */
    val EMPTY_PROMPT: String
        get() = tr(R.string.chat_empty_prompt)

    // ---- Recommendation cards --------------------------------------------------

    data class Example(val kind: ExampleKind, val text: String)

    enum class ExampleKind { App, Web, File, Schedule, Device }

    /** Four example cards, each carrying the text it offers as a task. */
    val examples: List<Example>
        get() = listOf(
            Example(ExampleKind.Web, tr(R.string.chat_example_github_star)),
            Example(ExampleKind.App, tr(R.string.chat_example_follow)),
            Example(ExampleKind.App, tr(R.string.chat_example_group_summary)),
            Example(ExampleKind.Device, tr(R.string.chat_example_alarms)),
        )

    /**
     * Both halves of each pair are the same translated example text.
     */
    fun recommendationSeeds(): List<Pair<String, String>> =
        examples.map { it.text to it.text }

    // ---- Session title ---------------------------------------------------------

    /** A session's title comes from its first task with a non-blank goal. */
    fun title(exchanges: List<Exchange>): String =
        exchanges.firstOrNull { it.goal.isNotBlank() }?.goal?.let(::plainTitle).orEmpty()

    /** A task as words only, for a title: its first non-blank line, trimmed. */
    fun plainTitle(text: String): String =
        ScreenCopy.plain(AttachmentMessage.plain(QuoteMessage.words(AttachedPage.words(text))))
            .lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty()

    /**
     * "<base><suffix>" within [max] chars, counting CODE POINTS: UTF-16 length misjudges an emoji
     * and characters are what the user sees getting cut.
     */
    fun branchTitle(base: String, suffix: String, max: Int = 24): String {
        // Room is counted in code points of base, but it subtracts the suffix's UTF-16 length. A
        // suffix of max or more chars leaves zero room, and the result is then the suffix alone.
        val room = (max - suffix.length).coerceAtLeast(0)
        var end = 0
        var taken = 0
        // Moves end by one or two UTF-16 units per code point, so a surrogate pair is never split,
        // while taken counts code points.
        while (end < base.length && taken < room) {
            end += Character.charCount(base.codePointAt(end))
            taken++
        }
        // trimEnd drops a space left at the cut. For example, base "Book a table for a friend"
        // with suffix " (12)" and max 24 leaves room for 19 code points. That gives "Book a table
        // for a ", which becomes "Book a table for a (12)".
        return "${base.substring(0, end).trimEnd()}$suffix"
    }

    // ---- Start and end of a run -----------------------------------------------

    /** The one line given to a kept result. */
    val KEPT_PAGE: String
        get() = tr(R.string.kept_chat_sub)

    // ---- Subtitle --------------------------------------------------------------

    enum class Tone { Accent, Warn, Ok }

    /** Subtitle text and tone for an exchange's status, or null when there is nothing to show. */
    fun subtitle(ex: Exchange?, place: String?): Pair<String, Tone>? = when (ex?.status) {
        // Names the place when one is given; otherwise shows the generic working line.
        ExchangeStatus.Working ->
            (if (place.isNullOrBlank()) tr(R.string.chat_working) else tr(R.string.chat_working_on, place)) to Tone.Accent
        // The unlock wait has its own notice, while the takeover, input, confirmation and paused
        // states share one line below.
        ExchangeStatus.WaitingUnlock -> tr(R.string.chat_wait_unlock) to Tone.Warn
        is ExchangeStatus.Queued -> tr(R.string.chat_queued) to Tone.Accent
        is ExchangeStatus.NeedsTakeover,
        is ExchangeStatus.NeedsInput,
        is ExchangeStatus.NeedsConfirmation,
        is ExchangeStatus.Paused,
        -> tr(R.string.chat_waiting_for_you) to Tone.Warn
        else -> null
    }

    /** The live activity line: the paused notice, or the current step's line when there is one. */
    fun progressLine(ex: Exchange): String =
        if (paused(ex.status)) {
            // paused also covers the states that wait on the user, so they all show the paused
            // notice here.
            tr(R.string.chat_paused)
        } else {
            // Falls back to the generic working line when liveLine gives null.
            liveLine(ex) ?: tr(R.string.chat_working)
        }

    /**
     * Covers the same states as subtitle's waiting group, plus WaitingUnlock.
     */
    fun paused(status: ExchangeStatus): Boolean = when (status) {
        is ExchangeStatus.NeedsTakeover,
        is ExchangeStatus.NeedsInput,
        is ExchangeStatus.NeedsConfirmation,
        is ExchangeStatus.Paused,
        ExchangeStatus.WaitingUnlock,
        -> true
        else -> false
    }

    /** Elapsed time, e.g. `1:05`, with hours only when there are any. */
    fun clock(ms: Long): String {
        // Negative input becomes zero, and whole seconds are cut rather than rounded, so 1999 ms
        // shows as 0:01.
        val s = (ms / 1000).coerceAtLeast(0)
        val h = s / 3600
        val m = s % 3600 / 60
        val sec = s % 60
        // 65000 ms gives s 65, m 1, sec 5, so "1:05"; 3725000 ms gives "1:02:05".
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }

    /** The label above the [n] steps the view has cut off. */
    fun earlierSteps(n: Int): String = trPlural(R.plurals.chat_earlier_steps, n)

    val BACKGROUND_NOTE: String
        get() = tr(R.string.chat_background_note)

    /**
     * What was measured after a step. No effect is blank; any unfamiliar value reads as a
     * failed step.
     */
    fun effectLabel(effect: String?): String = when (effect) {
        "place_changed", "done", "changed" -> tr(R.string.result_effective)
        "unchanged", "no_effect" -> tr(R.string.result_unchanged)
        "small_change" -> tr(R.string.effect_small_change)
        "completed" -> tr(R.string.result_completed)
        // null and empty both give empty text, which actionLine then leaves out. Only a non-empty
        // value outside the list above reads as failed.
        null -> ""
        "" -> ""
        else -> tr(R.string.step_failed)
    }

    /**
     * One recorded action on a step: "滑动 · 内容区向上滑动 · 页面变到了新位置". The label is what
     * the run said it did, the target what it aimed at, the effect what it measured. When a field
     * is absent its separator goes with it, so a card never ends in a dangling dot.
     */
    fun actionLine(a: StepAction): String =
        listOfNotNull(a.label, a.target?.ifBlank { null }, effectLabel(a.effect).ifBlank { null })
            .joinToString(" · ")

    // ---- Composer placeholders ------------------------------------------------

    /** Composer placeholder for the current mode and follow-up behaviour. */
    fun placeholder(
        mode: ComposerMode,
        hasHistory: Boolean,
        followUp: FollowUpMode = FollowUpMode.Steer,
    ): String = when (mode) {
        // While busy, the text depends on the follow-up mode: Queue gets the queueing text, and
        // any other mode gets the busy text.
        ComposerMode.Busy -> tr(if (followUp == FollowUpMode.Queue) R.string.chat_placeholder_queue else R.string.chat_placeholder_busy)
        ComposerMode.Answer -> tr(R.string.chat_placeholder_answer)
        // An idle composer with no history reuses the empty-chat prompt.
        ComposerMode.Idle -> if (hasHistory) tr(R.string.chat_placeholder_more) else EMPTY_PROMPT
    }

    /** The same for the voice field. */
    fun voicePlaceholder(
        mode: ComposerMode,
        followUp: FollowUpMode = FollowUpMode.Steer,
    ): String = when (mode) {
        // Unlike placeholder, this takes no history flag, so the idle voice text is the same with
        // or without past exchanges.
        ComposerMode.Busy -> tr(if (followUp == FollowUpMode.Queue) R.string.voice_placeholder_queue else R.string.voice_placeholder_busy)
        ComposerMode.Answer -> tr(R.string.voice_placeholder_answer)
        ComposerMode.Idle -> tr(R.string.voice_placeholder_idle)
    }
}
