/*
 * Negative task ids or any missing link in the chain yield false without moving.
 */
package com.pelberio.mika.task

/**
 * False when no target task is known.
 */
suspend fun taskGateMoveBack(run: TaskRun): Boolean {
    return run.phone?.screen?.target?.value?.takeIf { it.taskId >= 0 }?.let {
        run.moveBackToAgent(it.taskId)
    } == true
}
