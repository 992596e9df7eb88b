/*
 * Carries one tool call's result: the JSON reply plus optional images, UI dump, frame,
 * observations and follow-up verbs, all held in read-only properties. The lone image constructor
 * argument only seeds the default of images, so passing images explicitly ignores it, and the
 * image property reads back the first entry. Results are never changed in place. The with method
 * builds a fresh instance from the current values and keeps outcome, and observing builds on with
 * to append facts.
 */
package com.pelberio.mika.core.tool

import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.observation.Place
import com.pelberio.mika.core.record.PlaybackCapture
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Result of a tool call: the JSON [content] plus any attached images.
 *
 * Observation tools attach their PNGs in [images], together with
 * [screenElements], the raster's [record], and the [imageIds] the images
 * are keyed by.
 *
 * [changed]/[outcome] describe whether the tool changed device state and how
 * the call ended. [observations] carries the app/time state this tool read or
 * changed.
 *
 * [frame] is the frame this tool captured, and [place] is carried along with
 * it.
 */
class ToolExecution(
    val content: JsonObject,
    image: ByteArray? = null,
    val changed: Boolean? = null,
    val outcome: Outcome? = null,
    val frame: ByteArray? = null,
    val images: List<ByteArray> = listOfNotNull(image),
    val record: JsonObject = JsonObject(emptyMap()),
    val screenElements: JsonArray? = null,
    val imageIds: List<Int> = emptyList(),
    val observations: List<Observation> = emptyList(),
    val place: Place? = null,
    val waitMs: Long = 0L,
    /** Tools to run right after this one. */
    val followUpTools: List<Verb> = emptyList(),
    /** Foreground-playback context attached to a screen capture. */
    val playback: PlaybackCapture? = null
) {
    /** The first attached image, if any. */
    val image: ByteArray? get() = images.firstOrNull()

    /** Copy with the given fields replaced; [outcome] is kept. */
    fun with(
        content: JsonObject = this.content,
        changed: Boolean? = this.changed,
        frame: ByteArray? = this.frame,
        images: List<ByteArray> = this.images,
        record: JsonObject = this.record,
        screenElements: JsonArray? = this.screenElements,
        imageIds: List<Int> = this.imageIds,
        observations: List<Observation> = this.observations,
        place: Place? = this.place,
        waitMs: Long = this.waitMs,
        followUpTools: List<Verb> = this.followUpTools,
        playback: PlaybackCapture? = this.playback
    ) = ToolExecution(
        content = content, changed = changed, outcome = outcome, frame = frame,
        images = images, record = record, screenElements = screenElements,
        imageIds = imageIds, observations = observations, place = place, waitMs = waitMs,
        followUpTools = followUpTools, playback = playback
    )

    /** Add app/time facts to the result; returns this result unchanged when
     * every given observation is null. */
    fun observing(vararg more: Observation?): ToolExecution {
        // Nulls are dropped so callers can pass optional facts directly; for example, observing(a,
        // null, b) adds only a and b.
        val add = more.filterNotNull()
        // When nothing remains, the same instance is returned. Otherwise the new facts go after
        // the existing ones in a copy, and this result's own observations list is left untouched.
        return if (add.isEmpty()) this else with(observations = observations + add)
    }
}
