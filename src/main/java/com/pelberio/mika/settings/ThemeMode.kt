/*
 * The appearance the user picked: follow the system, or always light or dark.
 */
package com.pelberio.mika.settings

enum class ThemeMode { System, Light, Dark }
