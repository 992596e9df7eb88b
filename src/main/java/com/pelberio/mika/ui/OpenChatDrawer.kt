/*
 * Opens the chat drawer and respects a reduced-motion preference.
 */
package com.pelberio.mika.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue

/** Opens the drawer, snapping instead of animating when motion is reduced. */
internal suspend fun openChatDrawer(reduceMotion: Boolean, drawer: DrawerState) {
    // snapTo jumps straight to the open state, while open() animates there.
    if (reduceMotion) drawer.snapTo(DrawerValue.Open) else drawer.open()
}
