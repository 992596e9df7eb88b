/*
 * A screen the user just captured from the capsule, not yet saved: the picture as JPEG, the
 * screen record read with it, and the packages whose windows it showed (each must still be
 * shareable when it is sent).
 */
package com.pelberio.mika.core.userscreen

class CapturedScreen(
    val jpeg: ByteArray,
    val screen: UserScreen,
    val sourcePackages: List<String>,
)
