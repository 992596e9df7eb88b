/*
 * Draws the trailing content of a row as a composable RowScope lambda. It is a text action in the
 * bad colour that sets the shared confirmClear flag to true when tapped, rather than clearing
 * anything itself.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

// "Clear all" action of the routes row, shown only when routes exist.
internal class RoutesConfirmContent(
    private val count: Int?,
    private val confirmClear: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.invoke() {
            // A null count shows nothing, the same as zero. Only a positive count makes the action
            // appear.
            if (count != null && count > 0) {
                // clickable comes before padding in the modifier chain, so the 4 dp padding lies
                // inside the tappable area.
                Text(
                    text = stringResource(R.string.routes_clear_all),
                    color = MikaTheme.colors.bad,
                    modifier = Modifier.clickable { confirmClear.value = true }.padding(4.dp),
                    style = MikaType.value,
                )
            }
    }
}
