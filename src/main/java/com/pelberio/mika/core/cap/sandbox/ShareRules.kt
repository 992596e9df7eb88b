/*
 * Naming rules for files that cross the sandbox boundary: which characters are hidden or
 * control characters that a file name may not carry, and how a long name is cut to a limit
 * while keeping its extension.
 */
package com.pelberio.mika.core.cap.sandbox

object ShareRules {
    /** Control, format (zero-width, bidi) and separator characters, which never belong in a name. */
    fun hiddenChar(cp: Int): Boolean = when (Character.getType(cp)) {
        Character.CONTROL.toInt(), Character.FORMAT.toInt(), Character.LINE_SEPARATOR.toInt(),
        Character.PARAGRAPH_SEPARATOR.toInt(), Character.UNASSIGNED.toInt(), Character.PRIVATE_USE.toInt(),
        Character.SURROGATE.toInt() -> true
        else -> false
    }

    /** [name] cut to at most [max] code points; a short extension is kept at the end. */
    fun fitName(name: String, max: Int): String {
        if (name.codePointCount(0, name.length) <= max) return name
        val dot = name.lastIndexOf('.')
        val ext = if (dot > 0 && name.length - dot <= 16) name.substring(dot) else ""
        val stem = name.substring(0, name.length - ext.length)
        val keep = (max - ext.codePointCount(0, ext.length)).coerceAtLeast(1)
        return stem.substring(0, stem.offsetByCodePoints(0, keep)) + ext
    }
}
