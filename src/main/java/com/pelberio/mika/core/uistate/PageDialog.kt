/*
 * A dialog a web page opened (alert, confirm, prompt or beforeunload): its kind, its message and,
 * for a prompt, the text it suggests. It waits until someone accepts or dismisses it.
 */
package com.pelberio.mika.core.uistate

/** A page's open JavaScript dialog; [kind] is alert, confirm, prompt or beforeunload. */
data class PageDialog(
    val kind: String,
    val message: String,
    val defaultText: String? = null,
)
