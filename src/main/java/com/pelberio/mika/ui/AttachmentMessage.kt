/*
 * The chat's view of attachment lines in a message: whether a file name is a photo, the message
 * taken apart into files and words, and the words alone.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.agent.AttachmentLines

object AttachmentMessage {
    private val PHOTO = setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif", "bmp")

    /** True when the file name has a picture extension. */
    fun isPhoto(name: String): Boolean = name.substringAfterLast('.', "").lowercase() in PHOTO

    /** The attachment lines split off from the words. */
    fun parse(text: String): AttachmentLines.Parsed = AttachmentLines.parse(text)

    /** The message without its attachment lines. */
    fun plain(text: String): String = AttachmentLines.words(text)
}
