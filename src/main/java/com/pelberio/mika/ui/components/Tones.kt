/*
 * Holds the tone enums the rows, tiles and pills take: TileTone (icon tile fill and tint),
 * ValueTone (colour of a row's value text) and PillTone (status pill colours).
 */
package com.pelberio.mika.ui.components

import androidx.compose.ui.graphics.Color
import com.pelberio.mika.ui.theme.MikaColors

enum class TileTone {
    Neutral, Accent, Ok, Warn, Bad;

    /** The tile background (first) and icon tint (second) in the given palette. */
    fun colors(c: MikaColors): Pair<Color, Color> = when (this) {
        Neutral -> c.fill to c.ink2
        Accent -> c.accentSoft to c.accent
        Ok -> c.okSoft to c.ok
        Warn -> c.warnSoft to c.warn
        Bad -> c.badSoft to c.bad
    }
}

enum class ValueTone { Plain, Ok, Warn, Bad, Link }

enum class PillTone {
    Neutral, Accent, Ok, Warn;

    /** The pill background (first) and text colour (second) in the given palette. */
    fun colors(c: MikaColors): Pair<Color, Color> = when (this) {
        Neutral -> c.fill to c.ink2
        Accent -> c.accentSoft to c.accent
        Ok -> c.okSoft to c.ok
        Warn -> c.warnSoft to c.warn
    }
}
