/*
 * Gesture handling for the group sheet.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// A long press on the group sheet triggers onSave.
internal suspend fun PointerInputScope.detectGroupSheetTap(onSave: () -> Unit) {
    // Only onLongPress is given, so taps and double taps are recognised but do nothing.
    detectTapGestures(onLongPress = { onSave() })
}
