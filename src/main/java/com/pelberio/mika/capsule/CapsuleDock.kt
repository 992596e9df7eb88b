/*
 * Where the pill rests: the screen side and its height there as a fraction of the usable area
 * (0 at the top, 1 at the bottom). Saved through FeatureFlags on every release.
 */
package com.pelberio.mika.capsule

enum class DockSide { Left, Right }

data class CapsuleDock(val side: DockSide, val fraction: Float)
