/*
 * How a screen port answers an action such as a tap, a key press or opening a link: done, with an
 * optional hint for the model, or failed with an error code.
 */
package com.pelberio.mika.core.uistate

sealed interface ActionResult {
    data class Done(val hint: String? = null) : ActionResult

    /** [reason] is the error code, such as launch_failed. */
    data class Failed(val reason: String) : ActionResult
}
