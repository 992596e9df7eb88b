/*
 * The developer page's run log rows: how many detailed traces are kept and a row that deletes
 * them. The count is read off the main thread and read again after clearing.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * count is null while the first read runs, so the count row shows no value; after a delete,
 * bumping reload reruns the count.
 */
@Composable
internal fun ColumnScope.TraceSettingsRows() {
    val context = LocalContext.current
    // remember keeps the store across recompositions; it is used as a directory, through
    // listFiles.
    val dir = remember { (context.applicationContext as MikaApp).detailedTraces.store }
    var count by remember { mutableStateOf<Int?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // Keyed on reload, the effect restarts on each change; listFiles returning null is counted as
    // 0.
    LaunchedEffect(reload) { count = withContext(Dispatchers.IO) { dir.listFiles()?.size ?: 0 } }
    val scope = rememberCoroutineScope()
    ListRow(
        icon = MikaIcons.doc,
        title = tr(R.string.dev_traces_title),
        subtitle = tr(R.string.dev_traces_subtitle),
        first = true,
        value = { count?.let { RowValue(it.toString()) } },
    )
    // With a count of 0 the delete row has no click handler; while the count is still null it
    // stays clickable.
    ListRow(
        icon = MikaIcons.trash,
        title = tr(R.string.dev_traces_delete),
        titleColor = MikaTheme.colors.bad,
        onClick = if (count == 0) null else ({
            // The delete runs in the composition's scope, so it outlives the click but is
            // cancelled if these rows leave composition.
            scope.launch {
                // Each entry is removed with everything under it; the results of the deletes are
                // ignored.
                withContext(Dispatchers.IO) { dir.listFiles()?.forEach { it.deleteRecursively() } }
                // This runs after the IO block returns, and the changed key makes the effect count
                // again.
                reload++
            }
        }),
    )
}
