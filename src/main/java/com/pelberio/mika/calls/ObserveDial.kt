/*
 * Suspends while the runtime observes the given pending locked dial, returning that result.
 */
package com.pelberio.mika.calls

private suspend fun observeDial(runtime: CallRuntime, dial: CallRuntime.PendingLockedDial) = runtime.observeLockedDial(dial)
