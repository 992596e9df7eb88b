/*
 * The look of a personal task's status: its icon, the ink it is drawn in and the soft fill
 * behind it. personalTaskTone picks one from the task's status.
 */
package com.pelberio.mika.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class PersonalTaskTone(val icon: ImageVector, val ink: Color, val fill: Color)
