/*
 * Checks the range and that auto-answer is on, then stores an absolute pause end.
 */
package com.pelberio.mika.calls

/** 自动接听开启时，将其暂停 1 分钟到 24 小时。 */
suspend fun CallRuntime.pauseAutoAnswer(minutes: Int): CallActionResult {
    if (minutes !in 1..1440) return fail("暂停时间须在 1 分钟到 24 小时之间")
    if (!settings.state.value.enabled || !settings.state.value.autoAnswer) {
        return fail("自动接听尚未开启")
    }
    // For example, 30 minutes adds 1,800,000 ms, computed in Long.
    return saveAutoPause(System.currentTimeMillis() + minutes * 60_000L)
}
