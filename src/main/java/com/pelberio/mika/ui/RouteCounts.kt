/*
 * Helpers for counting and clearing a FileRouteStore.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.replay.FileRouteStore
import kotlin.coroutines.cancellation.CancellationException

/** Null means the count could not be read. */
suspend fun routeCountOrNull(store: FileRouteStore): Int? =
    try {
        store.count()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        // Any other Throwable from count becomes null, so callers cannot tell which failure occurred.
        null
    }

/** Clears the store, then returns its remaining count. */
suspend fun clearAndCount(store: FileRouteStore): Int {
    store.clear()
    // Unlike routeCountOrNull, failures from clear or count propagate to the caller.
    return store.count()
}
