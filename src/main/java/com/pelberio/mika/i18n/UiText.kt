/*
 * Holds the UiTexts source; require() throws IllegalStateException while it is unset.
 */
package com.pelberio.mika.i18n

object UiText {
    @Volatile var source: UiTexts? = null

    @JvmName("installSource")
    fun setSource(texts: UiTexts) { source = texts }

    internal fun require(): UiTexts = checkNotNull(source) { "UiText.source is not installed" }
}
