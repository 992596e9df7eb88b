/*
 * Polls a screen sampler on caller-supplied clock, sleep and reader functions until a post-action
 * change can be trusted, or until the cap passes. Each pass sleeps, reads a frame, the quiet
 * duration and the tree-change flag, then checks in order: the fast path, the slow path, the
 * one-shot fallback probe, and finally the cap. Between passes the loop keeps the cap deadline,
 * the probe deadline, the previous frame and the next sleep length. A confirmed fallback resets
 * the cap deadline and the previous frame.
 */
package com.pelberio.mika.cap.phone.a11y

import com.pelberio.mika.cap.phone.display.FrameMath

/**
 * The "the screen has genuinely changed" predicate, as a pure suspend function (injected clock +
 * sleep + readers, no Android), so its judgments can be tested without a device.
 *
 * [frame] samples the screen for the stability check. Returns true as soon as either holds:
 *   - the content has been quiet for at least [QUIET_MS] (per [quietForMs]) and [treeChanged]
 *     reports a tree/label fingerprint delta; or
 *   - the content is quiet, the frame is stable (sample equals the previous one) and it DIFFERS
 *     from the before-the-action [beforeFrame].
 * Once [CAP_MS] has passed without either, returns whether the frame differed from [beforeFrame]
 * or the tree changed on the last sample.
 *
 * [fallback] is the optional SECOND witness, for content that changes under an identical tree
 * while the frame doesn't move. At [PROBE_MS], if neither the tree nor the frame has shown any
 * change so far and the content is quiet and stable, [fallback] is run ONCE; if it reports true,
 * that is treated as a content change and the wait rebaselines (a fresh [CAP_MS] from now).
 * null [fallback] = only the tree and frame witnesses are used.
 */
object ChangeWait {
    /** Give up past this and report what the last sample showed. */
    const val CAP_MS = 2_500L

    /**
     * At this point (before [CAP_MS]) run the [fallback] content witness ONCE if neither the tree
     * nor any frame movement has fired — the early-fallback gate.
     */
    const val PROBE_MS = 550L

    /** How long content must stop moving before a change is trusted. */
    const val QUIET_MS = 400L

    /** Frame-poll interval; shortened while the content is not yet quiet (see [awaitStableChange]). */
    const val POLL_MS = 150L

    /** Lower bound on a shortened poll so it is never a busy-spin. */
    private const val MIN_SLEEP_MS = 10L

    @Suppress("LoopWithTooManyJumpStatements")
    @SuppressWarnings("LongParameterList")
    suspend fun awaitStableChange(
        now: () -> Long,
        sleep: suspend (Long) -> Unit,
        frame: () -> IntArray?,
        quietForMs: () -> Long,
        treeChanged: () -> Boolean,
        beforeFrame: IntArray?,
        fallback: (suspend () -> Boolean)? = null,
    ): Boolean {
        // Both deadlines come from this one reading. For example, start=1000 puts the probe at
        // 1550 and the cap at 3500.
        val start = now()
        var deadline = start + CAP_MS
        var probeDeadline = start + PROBE_MS
        var hasFallback = fallback != null
        var fallbackConfirmed = false
        // This sample is the first baseline for stability, so stability always compares two
        // consecutive samples taken one sleep apart.
        var prev = frame()
        var wait = POLL_MS
        while (true) {
            // While the fallback is pending, the loop wakes no later than the probe deadline. The
            // maxOf stops an overdue wake from giving a negative sleep. For example, wait=150 with
            // the deadline 40 ms away sleeps 40.
            val wake = if (hasFallback) minOf(deadline, probeDeadline) else deadline
            sleep(minOf(wait, maxOf(wake - now(), 0L)))
            val cur = frame()
            val quietFor = quietForMs()
            val quiet = quietFor >= QUIET_MS
            val treeDiff = treeChanged()
            // FAST-PATH: a quiet fingerprint delta is authoritative on its own — the content has
            // settled AND the tree/label moved, so it's genuinely the after-screen. Return now: no
            // need to confirm the frame ALSO moved, so an animating after-screen whose pixels never
            // hold still doesn't burn the full cap.
            if (quiet && treeDiff) return true
            // Two null frames count as stable, but a null next to a non-null frame never does.
            val stable = if (prev != null && cur != null) !FrameMath.differs(prev, cur) else prev == null && cur == null
            val frameChanged = FrameMath.differs(beforeFrame, cur)
            // SLOW-PATH (no fingerprint delta): a quiet, stationary frame that DIFFERS from before
            // is an inner-content change the fingerprint can't see — accept it as the change.
            if (quiet && stable && frameChanged) return true
            // The fallback only serves the case where neither witness has fired; once either one
            // has, it is disabled for good.
            hasFallback = hasFallback && !treeDiff && !frameChanged
            // EARLY-FALLBACK: at PROBE_MS with NEITHER witness having fired, run the single fallback
            // witness. Needing BOTH quiet AND stable to call it keeps a frame that is still moving
            // from being misread; there it falls through to the normal cap handling.
            if (hasFallback && now() >= probeDeadline) {
                // The flag is cleared before the fallback runs, so a false result, or a probe
                // skipped for not being quiet and stable, is never tried again.
                hasFallback = false // single-shot — never recur
                if (quiet && stable && fallback != null && fallback()) {
                    // The fallback confirmed a content change: rebaseline, giving a full CAP_MS
                    // window from here (the cap is reset once, deliberately).
                    fallbackConfirmed = true
                    deadline = now() + CAP_MS
                    // A fresh baseline means stability is measured from after the fallback. The
                    // probe cannot run a second time because hasFallback stays false.
                    prev = frame()
                    wait = POLL_MS
                    continue
                }
            }
            // At the cap, the result reflects this last sample's witnesses or a fallback-confirmed
            // change. An earlier tree or frame change that has since reverted no longer counts.
            if (now() >= deadline) return frameChanged || treeDiff || fallbackConfirmed
            // ADAPTIVE cadence: while the content is not yet quiet, sleep at most until it could
            // become quiet (no shorter than MIN_SLEEP_MS) so quiet is detected promptly; once it
            // IS quiet, poll every POLL_MS.
            wait = if (quiet) POLL_MS else maxOf(minOf(POLL_MS, QUIET_MS - quietFor), MIN_SLEEP_MS)
            // The current frame becomes the baseline for the next pass's stability check.
            prev = cur
        }
    }
}
