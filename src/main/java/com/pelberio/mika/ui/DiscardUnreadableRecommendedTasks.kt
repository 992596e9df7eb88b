/*
 * Asks the store to discard unreadable tasks on the caller's dispatcher, returning its error or
 * null.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.settings.RecommendedTaskError
import com.pelberio.mika.settings.RecommendedTaskStore

internal suspend fun discardUnreadableRecommendedTasks(
    store: RecommendedTaskStore,
): RecommendedTaskError? = store.discardUnreadable()
