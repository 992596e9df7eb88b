/*
 * Parses the key names the web_interact tool accepts ("Enter", "ArrowDown", "a", "Control+A",
 * "Shift+Tab") into a KeyCombo holding the Chrome DevTools Protocol key definition a page key
 * event needs: the DOM key value, the physical key code and the Windows virtual key code.
 * Anything outside the supported set parses to null.
 */
package com.pelberio.mika.core.uistate

/** One key as CDP Input.dispatchKeyEvent describes it. */
data class CdpKey(val key: String, val code: String, val keyCode: Int)

/** A key pressed while [modifiers] are held. */
data class KeyCombo(val modifiers: List<KeyModifier>, val key: CdpKey)

object CdpKeys {
    private val NAMED = listOf(
        CdpKey("Enter", "Enter", 13),
        CdpKey("Tab", "Tab", 9),
        CdpKey("Escape", "Escape", 27),
        CdpKey("Backspace", "Backspace", 8),
        CdpKey("Delete", "Delete", 46),
        CdpKey(" ", "Space", 32),
        CdpKey("ArrowUp", "ArrowUp", 38),
        CdpKey("ArrowDown", "ArrowDown", 40),
        CdpKey("ArrowLeft", "ArrowLeft", 37),
        CdpKey("ArrowRight", "ArrowRight", 39),
        CdpKey("Home", "Home", 36),
        CdpKey("End", "End", 35),
        CdpKey("PageUp", "PageUp", 33),
        CdpKey("PageDown", "PageDown", 34),
    ).associateBy { it.code.lowercase() }

    /**
     * Reads "Modifier+...+Key", case-insensitively: modifiers are Control (or Ctrl), Shift, Alt and
     * Meta, each at most once; the key is a named key, one letter or one digit. A letter's key
     * value is upper case only with Shift, as a real keyboard would type it.
     */
    fun parseCombo(spec: String): KeyCombo? {
        val parts = spec.split('+').map { it.trim() }
        if (parts.any { it.isEmpty() }) return null
        val modifiers = parts.dropLast(1).map { name ->
            when (name.lowercase()) {
                "control", "ctrl" -> KeyModifier.Control
                "shift" -> KeyModifier.Shift
                "alt" -> KeyModifier.Alt
                "meta" -> KeyModifier.Meta
                else -> return null
            }
        }
        if (modifiers.distinct().size != modifiers.size) return null
        val name = parts.last()
        val key = NAMED[name.lowercase()] ?: name.singleOrNull()?.let { c ->
            when (c) {
                in 'a'..'z', in 'A'..'Z' -> {
                    val upper = c.uppercaseChar()
                    val typed = if (KeyModifier.Shift in modifiers) upper else upper.lowercaseChar()
                    CdpKey(typed.toString(), "Key$upper", upper.code)
                }
                in '0'..'9' -> CdpKey(c.toString(), "Digit$c", c.code)
                else -> null
            }
        } ?: return null
        return KeyCombo(modifiers, key)
    }
}
