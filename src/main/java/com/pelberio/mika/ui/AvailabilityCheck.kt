/*
 * Reports to a composable whether a library row's file is available. It rechecks whenever the row
 * key changes and is null until the answer is known.
 */
package com.pelberio.mika.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.produceState
import java.util.concurrent.CancellationException

@Composable
internal fun rememberItemAvailable(
    item: LibraryRow,
    context: Context = androidx.compose.ui.platform.LocalContext.current,
): Boolean? = produceState<Boolean?>(initialValue = null, item.key) {
    checkAvailable(context, item)
}.value

private suspend fun ProduceStateScope<Boolean?>.checkAvailable(context: Context, item: LibraryRow) {
    // Clearing first hides the previous row's answer while this check runs.
    value = null
    value = try {
        LibraryFileActions.isAvailable(context, item.handle)
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as unavailable.
        throw e
    } catch (e: Exception) {
        false
    }
}
