package com.pelberio.mika.calls

// 只取可见性，运行时状态仅用于触发重新求值。
private suspend fun CallRuntime.standbyVisible(
    visible: Boolean,
    latest: CallRuntimeState,
): Boolean =
    visible
