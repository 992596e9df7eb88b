package com.pelberio.mika.task

/** Moves [taskId] through the shell; false if the call throws. */
internal fun moveTaskOrFalse(side: TaskRun.PhoneSide, taskId: Int, to: Int): Boolean =
    try { side.shell.moveTask(taskId, to) } catch (_: Throwable) { false }
