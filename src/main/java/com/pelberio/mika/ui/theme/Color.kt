/*
 * Holds the app's colour palette: MikaColors with every role the screens read (ink shades, accent,
 * status tones and their soft fills, surfaces, glass and shadow), one light and one dark instance,
 * and accentTone, which gives the swatch colours of a theme accent for either appearance.
 */
package com.pelberio.mika.ui.theme

import androidx.compose.ui.graphics.Color

/** The palette read through MikaTheme.colors. The alias roles reuse the main ones. */
class MikaColors(
    private val dark: Boolean,
    val bg: Color,
    val surface: Color,
    val fill: Color,
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    val ink4: Color,
    val hair: Color,
    val edge: Color,
    val accent: Color,
    val onAccent: Color,
    val accentSoft: Color,
    val ok: Color,
    val okSoft: Color,
    val warn: Color,
    val warnSoft: Color,
    val warnSolid: Color,
    val bad: Color,
    val badSoft: Color,
    val mint: Color,
    val greySoft: Color,
    val glass: Color,
    val glassEdge: Color,
    val floatShadow: Color,
) {
    fun isDark(): Boolean = dark

    // Alias roles, named as some screens read them.
    val background: Color get() = bg
    val primary: Color get() = accent
    val radio: Color get() = accent
    val textPrimary: Color get() = ink
    val textSecondary: Color get() = ink2
    val textPlaceholder: Color get() = ink3
    val textOnAccent: Color get() = onAccent
    val border: Color get() = hair
    val neutralSoft: Color get() = fill
    val userBubble: Color get() = accentSoft
    val error: Color get() = bad
    val hi: Color get() = bad
}

internal val LightColors = MikaColors(
    dark = false,
    bg = Color(0xFFF2F2F7),
    surface = Color(0xFFFFFFFF),
    fill = Color(0xFFE9E9EE),
    ink = Color(0xFF1C1C1E),
    ink2 = Color(0xFF48484D),
    ink3 = Color(0xFF8A8A8F),
    ink4 = Color(0xFFC2C2C7),
    hair = Color(0xFFD6D6DB),
    edge = Color(0x14000000),
    accent = Color(0xFF0A7AFF),
    onAccent = Color(0xFFFFFFFF),
    accentSoft = Color(0x1F0A7AFF),
    ok = Color(0xFF28A745),
    okSoft = Color(0x1F28A745),
    warn = Color(0xFFD97706),
    warnSoft = Color(0x1FF59E0B),
    warnSolid = Color(0xFFF59E0B),
    bad = Color(0xFFE5383B),
    badSoft = Color(0x1FE5383B),
    mint = Color(0xFF00B3A4),
    greySoft = Color(0xFFEDEDF0),
    glass = Color(0xE6FFFFFF),
    glassEdge = Color(0x99FFFFFF),
    floatShadow = Color(0xFF000000),
)

internal val DarkColors = MikaColors(
    dark = true,
    bg = Color(0xFF000000),
    surface = Color(0xFF1C1C1E),
    fill = Color(0xFF2C2C2E),
    ink = Color(0xFFF2F2F7),
    ink2 = Color(0xFFC7C7CC),
    ink3 = Color(0xFF8E8E93),
    ink4 = Color(0xFF48484A),
    hair = Color(0xFF38383A),
    edge = Color(0x1FFFFFFF),
    accent = Color(0xFF3D9BFF),
    onAccent = Color(0xFFFFFFFF),
    accentSoft = Color(0x333D9BFF),
    ok = Color(0xFF34C759),
    okSoft = Color(0x3334C759),
    warn = Color(0xFFFFB340),
    warnSoft = Color(0x33FFB340),
    warnSolid = Color(0xFFFF9F0A),
    bad = Color(0xFFFF6961),
    badSoft = Color(0x33FF6961),
    mint = Color(0xFF63E6E2),
    greySoft = Color(0xFF2C2C2E),
    glass = Color(0xE61C1C1E),
    glassEdge = Color(0x33FFFFFF),
    floatShadow = Color(0xFF000000),
)

/**
 * The colour of a theme accent (first) and its soft fill (second) for the given appearance. The
 * accent is matched by its enum constant name; an unknown name gets the default blue.
 */
fun accentTone(accent: Enum<*>, dark: Boolean): Pair<Color, Color> {
    val c = when (accent.name) {
        "Purple" -> if (dark) Color(0xFFBF5AF2) else Color(0xFF8E44D6)
        "Pink" -> if (dark) Color(0xFFFF5C8A) else Color(0xFFE0336B)
        "Red" -> if (dark) Color(0xFFFF6961) else Color(0xFFE5383B)
        "Orange" -> if (dark) Color(0xFFFF9F0A) else Color(0xFFE67700)
        "Yellow" -> if (dark) Color(0xFFFFD60A) else Color(0xFFC99A00)
        "Green" -> if (dark) Color(0xFF34C759) else Color(0xFF28A745)
        "Teal" -> if (dark) Color(0xFF63E6E2) else Color(0xFF00A3A3)
        "Indigo" -> if (dark) Color(0xFF7D7AFF) else Color(0xFF5856D6)
        "Graphite" -> if (dark) Color(0xFFAEAEB2) else Color(0xFF6E6E73)
        else -> if (dark) DarkColors.accent else LightColors.accent
    }
    return c to c.copy(alpha = if (dark) .2f else .12f)
}
