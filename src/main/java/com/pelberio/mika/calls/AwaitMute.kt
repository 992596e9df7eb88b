/*
 * Suspends in 40 ms steps until ready() holds, then returns true.
 */
package com.pelberio.mika.calls

import kotlinx.coroutines.delay

// 每 40ms 轮询，直到 ready() 为真。
private suspend fun awaitMute(ready: () -> Boolean): Boolean {
    while (!ready()) delay(40)
    return true
}
