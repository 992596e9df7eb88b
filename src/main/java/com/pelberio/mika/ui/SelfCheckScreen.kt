/*
 * The self-check page: runs the prerequisite check on the current status and lists every problem
 * found with its explanation, or an all-clear card when there is none.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.StateCard
import com.pelberio.mika.ui.components.TileTone
import com.pelberio.mika.ui.theme.MikaIcons

/**
 * The check is not remembered, so it runs again on every recomposition and always reflects the
 * status passed in.
 */
@Composable
fun SelfCheckScreen(status: SystemStatus, onBack: () -> Unit) {
    val check = Prerequisites.check(status, true)
    PageScaffold(title = stringResource(R.string.selfcheck_title), onBack = onBack) {
        if (check.problems.isEmpty()) {
            // An empty problem list shows a single all-ready card instead of an empty group.
            StateCard(MikaIcons.check, stringResource(R.string.all_ready), stringResource(R.string.settings_all_ready_detail), TileTone.Ok)
        } else {
            GroupCard {
                // The index marks only the first row as first, which the row component uses for
                // its place in the group.
                check.problems.forEachIndexed { i, problem ->
                    val banner = StatusCopy.banner(problem)
                    // Problems that are also in check.blockers get the Bad tone; every other
                    // problem gets Warn.
                    ListRow(
                        icon = MikaIcons.exclaim,
                        title = banner.title,
                        subtitle = banner.detail,
                        first = i == 0,
                        tone = if (problem in check.blockers) TileTone.Bad else TileTone.Warn,
                    )
                }
            }
        }
    }
}
