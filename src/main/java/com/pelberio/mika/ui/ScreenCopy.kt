/*
 * Text as a person reads it on screen: a message without its machine-readable shared-screen line.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.userscreen.UserScreenMessage

object ScreenCopy {
    /** The words of [text], with any "Screen id:" line taken off. */
    fun plain(text: String): String = UserScreenMessage.parse(text).words
}
