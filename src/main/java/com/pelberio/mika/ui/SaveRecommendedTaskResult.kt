/*
 * Saves the edited recommended task: a null initial task adds a new entry, otherwise the existing
 * id is updated, returning the store's error or null.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.settings.RecommendedTask
import com.pelberio.mika.settings.RecommendedTaskError
import com.pelberio.mika.settings.RecommendedTaskStore

internal suspend fun saveRecommendedTaskResult(
    initial: RecommendedTask?,
    store: RecommendedTaskStore,
    titleToSave: String,
    promptToSave: String,
): RecommendedTaskError? = if (initial == null) {
    store.save(null, titleToSave, promptToSave)
} else {
    store.save(initial, titleToSave, promptToSave)
}
