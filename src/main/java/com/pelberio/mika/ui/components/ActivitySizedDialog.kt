/*
 * Shows content in a dialog that can span the whole window and pads that content to keep it clear
 * of the system bars, display cutout and keyboard. After each layout, the content's on-screen
 * position and size are compared with the window bounds and the bar and cutout insets. The amount
 * each inset reaches into the content is stored in state and returned to the content as padding on
 * the Modifier it receives.
 */
package com.pelberio.mika.ui.components

import android.graphics.Insets
import android.view.WindowManager
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.absoluteValue
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import android.view.WindowInsets as AndroidWindowInsets

/**
 * The content must apply the Modifier it is given, or no position is measured and no padding is
 * applied.
 */
@Composable
fun ActivitySizedDialog(
    onDismiss: () -> Unit,
    dismissOnClickOutside: Boolean = true,
    content: @Composable (Modifier) -> Unit,
) {
    val context = LocalContext.current
    val metrics = context.getSystemService(WindowManager::class.java)!!.currentWindowMetrics
    val bounds = metrics.bounds
    // These insets are taken while ignoring visibility, so the padding stays the same when the
    // bars are hidden or shown.
    val staticInsets = metrics.windowInsets.getInsetsIgnoringVisibility(
        AndroidWindowInsets.Type.systemBars() or AndroidWindowInsets.Type.displayCutout(),
    )
    // Until the first positioning pass, the padding equals the full static insets, as though the
    // dialog filled the window.
    var insets by remember { mutableStateOf(staticInsets) }

    // With decorFitsSystemWindows off, the dialog draws behind the bars, so the insets below have
    // to be applied by hand.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = dismissOnClickOutside,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val onPositioned = remember(bounds, staticInsets) {
            { coordinates: LayoutCoordinates ->
                val position = coordinates.positionOnScreen()

                // Keep malformed coordinates during unspecified
                // placement or unstable animation frames away from
                // Android's Int-based Insets arithmetic.
                if (position.x.absoluteValue <= Float.MAX_VALUE &&
                    position.y.absoluteValue <= Float.MAX_VALUE
                ) {
                    // The check comes before rounding because roundToInt throws on NaN, and NaN
                    // fails both comparisons.
                    val dialogLeft = position.x.roundToInt()
                    val dialogTop = position.y.roundToInt()
                    // Each side is the overlap between an inset and the content, clamped at 0. For
                    // example, with a window top of 0 and an 80 px status bar, a dialog top of 0
                    // gives 80, and a dialog top of 100 gives -20, which becomes 0.
                    insets = Insets.of(
                        (bounds.left + staticInsets.left - dialogLeft).coerceAtLeast(0),
                        (bounds.top + staticInsets.top - dialogTop).coerceAtLeast(0),
                        (dialogLeft + coordinates.size.width - bounds.right + staticInsets.right)
                            .coerceAtLeast(0),
                        (dialogTop + coordinates.size.height - bounds.bottom + staticInsets.bottom)
                            .coerceAtLeast(0),
                    )
                }
            }
        }

        // Padding comes after onGloballyPositioned, so the unpadded box is what gets measured. The
        // union keeps the larger value on each side, so a keyboard taller than the bottom inset
        // wins.
        content(
            Modifier.onGloballyPositioned(onPositioned).padding(
                WindowInsets(
                    left = insets.left,
                    top = insets.top,
                    right = insets.right,
                    bottom = insets.bottom,
                ).union(WindowInsets.ime).asPaddingValues(),
            ),
        )
    }
}
