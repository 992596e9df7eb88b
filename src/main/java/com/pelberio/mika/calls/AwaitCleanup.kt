package com.pelberio.mika.calls

// 等待该 Work 的清理完成。
private suspend fun CallRuntime.awaitCleanup(job: CallRuntime.Work): Boolean =
    job.cleaned.await()
