/*
 * The web page as the web tools drive it. Besides what every screen offers (snapshot, capture,
 * protection), it tells which site is open and carries out the page interactions of web_interact:
 * hovering, dragging, choosing a select option, pressing a key combination and answering the
 * page's open dialog. Each answers with the screen layer's ActionResult.
 */
package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.KeyCombo
import com.pelberio.mika.core.uistate.ScreenPort

/** A browser page the agent works. */
interface WebPort : ScreenPort {
    /** The host of the page now open, or null when none is. */
    fun host(): String?

    suspend fun hover(at: WebPoint): ActionResult

    /** Presses at [from], moves in [steps] mouse moves and releases at [to]. */
    suspend fun drag(from: WebPoint, to: WebPoint, steps: Int): ActionResult

    /** Picks the option of the `<select>` [ref] whose shown text or value is [option]. */
    suspend fun choose(ref: String, option: String): ActionResult

    suspend fun pressCombo(combo: KeyCombo): ActionResult

    /** Accepts or dismisses the open dialog; [text] is typed into a prompt() dialog first. */
    suspend fun answerDialog(accept: Boolean, text: String?): ActionResult
}

/** DOM codes of the copy, cut and paste keys, refused together with Control or Meta. */
val CLIPBOARD_KEYS = setOf("KeyC", "KeyX", "KeyV")
