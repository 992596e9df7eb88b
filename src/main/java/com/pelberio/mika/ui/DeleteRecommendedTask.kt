/*
 * Deletes a recommended task on the IO dispatcher and reports the outcome through two Compose
 * states.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.MutableState
import com.pelberio.mika.settings.RecommendedTask
import com.pelberio.mika.settings.RecommendedTaskError
import com.pelberio.mika.settings.RecommendedTaskStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteRecommendedTask(
    store: RecommendedTaskStore,
    task: RecommendedTask,
    deleting: MutableState<RecommendedTask?>,
    deleteError: MutableState<RecommendedTaskError?>,
) {
    val error = withContext(Dispatchers.IO) { store.delete(task.id) }
    // A null result means success and ends the pending deletion; on failure deleting stays set
    // while the error is shown.
    if (error == null) deleting.value = null else deleteError.value = error
}
