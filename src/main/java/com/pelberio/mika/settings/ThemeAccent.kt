/*
 * The accent colours the appearance page offers; Blue is the default. The theme matches the
 * colour by the constant's name.
 */
package com.pelberio.mika.settings

enum class ThemeAccent { Blue, Purple, Pink, Red, Orange, Yellow, Green, Teal, Indigo, Graphite }
