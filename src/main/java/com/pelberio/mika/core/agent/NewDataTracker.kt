/*
 * Detects a run of collection calls that keep returning only what was already seen. The readable
 * observations from each successful call are hashed into seen. Any new hash resets stale,
 * otherwise stale grows, and after reports true once stale reaches LIMIT.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import kotlinx.serialization.json.JsonPrimitive

/**
 * Counts successful collection calls in a row whose reads turned up no observation seen before.
 */
class NewDataTracker {
    private val seen = LinkedHashSet<Long>()
    var stale = 0
        private set

    /** Returns true once [stale] reaches [LIMIT]: that many successful reads in a row that found nothing new. */
    fun after(verb: Verb?, exec: ToolExecution): Boolean {
        if (verb !in collectionVerbs) return false
        // Only calls whose content holds ok as exactly JSON true are counted; any other call
        // leaves stale unchanged.
        if (exec.content["ok"] != JsonPrimitive(true)) return false
        // Fact observations and blank text are not treated as reads.
        val reads = exec.observations.filter { it.kind != ObsKind.Fact && it.text.isNotBlank() }
        // Nothing readable: the call counts neither as fresh nor as stale.
        if (reads.isEmpty()) return false
        // Every read is fingerprinted and remembered, even after a fresh one is found.
        return if (reads.map { seen.add(fingerprint(it)) }.any { it }) {
            stale = 0
            false
        } else {
            // stale is not reset on reaching LIMIT. With LIMIT 3, a run of stale calls returns
            // false, false, true, and then true for every further stale call until a fresh read
            // appears.
            stale++
            stale >= LIMIT
        }
    }

    /** 64-bit FNV-1a over the observation's kind, place and text. */
    private fun fingerprint(o: Observation): Long {
        var h = -0x340d631b7bdddcdbL
        val text = listOf(o.kind.wire, o.place?.kind?.wire ?: "", o.place?.name ?: "", o.text)
            .joinToString("\u0000")
        // Bytes are masked to 0..255 so that negative signed bytes do not sign-extend into the
        // hash.
        text.toByteArray().forEach { h = ((it.toLong() and 0xffL) xor h) * 0x100000001b3L }
        return h
    }

    companion object {
        const val LIMIT = 3
        private val collectionVerbs = setOf(
            Verb.Observe, Verb.ListElements,
            Verb.Query, Verb.Collect, Verb.PhoneExtract, Verb.ReadPage, Verb.EvaluateJs,
            Verb.SiteCommand, Verb.Scroll, Verb.Swipe,
        )
    }
}
