/*
 * Wraps the card in OverlayMotion, which shows it while the controller is not closing; once the
 * card is hidden, the controller marks cardOut and resyncs window visibility.
 */
package com.pelberio.mika.capsule

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

internal class CardOverlayContent(
    private val controller: CapsuleController,
    private val view: CardView,
) {

    @Composable
    operator fun invoke() {
        // A cardHeight of zero or less leaves the height Unspecified instead of converting it to
        // Dp.
        val mine = if (controller.cardHeight > 0) with(LocalDensity.current) { controller.cardHeight.toDp() } else Dp.Unspecified
        val visible = !controller.closing
        val origin = remember(controller) { CardOriginFunction(controller) }
        val dismiss = remember(controller) { CardOverlayAction2(controller) }
        // cardOut is set first so that syncWindowVisibility reads the updated value.
        val done = remember(controller) { { controller.cardOut = true; controller.syncWindowVisibility() } }
        OverlayMotion(visible = visible, origin = origin, onDismiss = dismiss, onHidden = done) {
            CardContent(controller, height = mine, view = view)()
        }
    }
}
