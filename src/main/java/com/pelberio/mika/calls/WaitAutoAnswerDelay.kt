package com.pelberio.mika.calls

internal suspend fun waitAutoAnswerDelay(work: CallRuntime.Work) {
    work.skipAutoDelay.await()
}
