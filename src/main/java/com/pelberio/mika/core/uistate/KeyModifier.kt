/*
 * The modifier keys a key combination can hold, with the bit each sets in the Chrome DevTools
 * Protocol's modifiers field.
 */
package com.pelberio.mika.core.uistate

enum class KeyModifier(val bit: Int) {
    Alt(1),
    Control(2),
    Meta(4),
    Shift(8),
}
