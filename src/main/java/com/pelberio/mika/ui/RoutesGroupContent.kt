/*
 * Renders one list row for saved routes whose value is a plural-formatted route count, and whose
 * trailing slot delegates to RoutesConfirmContent with the same count and the same confirmClear
 * state object.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.pelberio.mika.R
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaIcons

// Body of the saved-routes group card; shows a loading text until the route count is known.
internal class RoutesGroupContent(
    private val count: Int?, private val confirmClear: MutableState<Boolean>
) {
    /**
     * The ColumnScope receiver means this can only be called inside a Column, such as through
     * with(content) { invoke() }.
     */
    @Composable
    fun ColumnScope.invoke() {
        // Only a null count shows the loading string, so a count of 0 still goes through trPlural.
        ListRow(
            icon = MikaIcons.route, label = stringResource(R.string.routes_saved), value =
                count?.let { trPlural(R.plurals.routes_count, it) } ?: stringResource(R.string.loading),
            showChevron = true,
            trailing = { with(RoutesConfirmContent(count, confirmClear)) { invoke() } },
        )
    }
}
