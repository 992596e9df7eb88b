/*
 * Validates the brief and the number, confirms the line is idle both before and after reading
 * SIMs, picks a SIM, then starts an outgoing Work and suspends until it has a result.
 */
package com.pelberio.mika.calls

// 读取 SIM 前后各确认一次空闲，再按 ID 选出对应的运营商 SIM。
private suspend fun CallRuntime.dial(
    brief: CallTaskBrief?,
    rawNumber: String,
    simId: String?,
): CallActionResult {
    val pending = brief?.let { raw ->
        try {
            raw.validatedSnapshot()
        } catch (e: IllegalArgumentException) {
            // An invalid brief becomes the report and returns from dial itself.
            return report(e.message ?: "本次拨打交代无效")
        }
    }
    prerequisite()?.let { return report(it) }
    if (lockedDial != null) return report("请先取消已安排的锁屏拨出")
    val number = CallPolicy.outgoingNumber(rawNumber)
        ?: return report("仅支持普通号码，不支持紧急号码、短号或控制代码")
    // A null result counts as unsafe, so only a definite false passes.
    if (isEmergency(number) != false) return report("紧急号码或无法确认安全的号码不能拨打")
    if (liveCalls().isNotEmpty() || work != null || managedCallPresent() != false) {
        return report("已有通话或无法确认空闲，未拨号")
    }
    readSims()

    // Repeated after readSims, so a call or locked dial that appears meanwhile still blocks
    // dialing.
    prerequisite()?.let { return report(it) }
    if (lockedDial != null) return report("请先取消已安排的锁屏拨出")
    if (liveCalls().isNotEmpty() || work != null || managedCallPresent() != false) {
        return report("已有通话或无法确认空闲，未拨号")
    }
    val state = settings.state.value
    val sim = CallPolicy.chooseOutgoingSim(sims.map { it.info }, simId, state.defaultOutgoingSimId)
        ?: return report(
            when {
                // A stale saved default is named only when the caller passed no simId.
                simId == null && state.defaultOutgoingSimId != null ->
                    "保存的默认拨号 SIM 已不可用，请重新选择"
                sims.isEmpty() -> "没有可用于运营商通话的 SIM"
                else -> "请选择一张有效的 SIM，或明确选择系统默认 SIM"
            },
        )
    val sessionSim = sims.single { it.info.id == sim.id }
    val job = Work(CallDirection.OUTGOING, state, number = number, sim = sessionSim, taskBrief = pending)
    startWork(job)
    return awaitResult(job)
}
