/*
 * The card's quit confirmation: what quitting does, with Cancel and Quit.
 */
package com.pelberio.mika.capsule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.ButtonSize
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.cardSurface
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * Draws the quit confirmation inside the card's window; [height] caps its height unless it is
 * Dp.Unspecified, and the two buttons call straight through to [actions].
 */
@Composable
internal fun QuitCard(actions: CardActions, height: Dp) {
    val c = MikaTheme.colors
    // Order matters here: the outer padding comes before width, so 340dp is the width inside the
    // shadow room and the whole window is 340dp plus twice capsuleShadowRoom. cardSurface and clip
    // then apply only to that inner box, and the 16dp padding insets the text from the drawn edge.
    Column(
        Modifier
            .padding(capsuleShadowRoom.dp)
            .width(340.dp)
            .then(if (height != Dp.Unspecified) Modifier.heightIn(max = height) else Modifier)
            .cardSurface(c)
            .clip(MikaShapes.card)
            .padding(16.dp)
            .testTag("capsule-quit"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(CardCopy.QUIT_TITLE, color = c.ink, style = MikaType.title)
        Text(CardCopy.QUIT_BODY, color = c.ink2, style = MikaType.body)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cancel is the secondary button; Quit keeps the default kind so it stands out as the
            // main action.
            MikaButton(tr(R.string.cancel), onClick = actions::cancelQuit, kind = ButtonKind.Secondary, size = ButtonSize.Small)
            MikaButton(tr(R.string.settings_quit_confirm), onClick = actions::quit, size = ButtonSize.Small)
        }
    }
}
