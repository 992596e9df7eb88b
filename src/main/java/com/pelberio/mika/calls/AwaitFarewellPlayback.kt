/*
 * Polls until farewell playback is reached, waits for playback time, then checks once more.
 */
package com.pelberio.mika.calls

import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.delay

// 每 100ms 轮询直到告别语到位，再留出播放时间后复查一次。
private suspend fun CallRuntime.awaitFarewellPlayback(
    fence: CallFarewellFence,
    shell: IMikaShell,
    job: CallRuntime.Work,
): Boolean {
    while (!awaitFarewellPlaybackReached(fence, shell, job)) delay(100)
    // Explicit farewells get 1 s and others 3.5 s.
    delay(if (fence.explicit) 1_000L else 3_500L)
    return awaitFarewellPlaybackReached(fence, shell, job)
}
