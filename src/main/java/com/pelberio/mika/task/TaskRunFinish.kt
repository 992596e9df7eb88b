/*
 * Tears down a task run in a fixed order, reading each collaborator through shared holders whose
 * element stays null when that part never started. App cleanup result and usage tally go into the
 * run record before it closes, then unmuting, recovery bookkeeping and watcher shutdown follow,
 * and the resource scope closes even if any step throws.
 */
package com.pelberio.mika.task

import com.pelberio.mika.BuildConfig
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.resource.ResourceScope
import com.pelberio.mika.core.uistate.AfterTaskMarks
import com.pelberio.mika.core.usage.RunUsageTally
import com.pelberio.mika.record.RunHandle
import com.pelberio.mika.record.RunStore
import kotlin.jvm.internal.Ref

internal class TaskRunFinish(
    private val taskRun: TaskRun,
    private val record: Ref.ObjectRef<RunHandle?>,
    private val mute: Ref.ObjectRef<AudioMute?>,
    private val watcher: Ref.ObjectRef<DeviceStateWatcher?>,
    private val resources: ResourceScope,
    private val afterTask: Ref.ObjectRef<AfterTaskMarks?>,
    private val tally: RunUsageTally,
    private val runStore: Ref.ObjectRef<RunStore?>,
) {
    suspend operator fun invoke(): Unit? {
        try {
            // 顺序：先收尾 agent 打开的应用，结果写进运行记录，再关记录；之后解静音、结束接管记录、关设备状态监听。
            // shell 已死时跳过应用收尾。
            val gatePhone = taskRun.phone?.takeUnless { taskRun.shellDied }
            // afterRest stays null when there is no phone, the shell died, or no display is
            // current, so no apps_after_task event gets written.
            val afterRest = gatePhone?.let { g -> g.display.current?.let { AppsAfterTaskEnd.finish(g.shell, it.displayId, afterTask.element) } }
            record.element?.let { r ->
                afterRest?.let { r.event(RunEvent.State(System.currentTimeMillis(), "apps_after_task", it.detail)) }
                // The usage tally is recorded even without app cleanup, and both events are
                // written before close().
                r.event(tally.event(System.currentTimeMillis()))
                r.close()
                // 仅调试构建把运行记录镜像到外部目录
                if (BuildConfig.DEBUG) runStore.element?.mirrorToExternal(r.runId)
            }
            try {
                mute.element?.restoreAll()
            } finally {
                // restoreAll 抛出时也要结束这次运行的接管记录
                taskRun.recovery.endRun(taskRun.key)
            }
            return watcher.element?.close()
        } finally {
            resources.close()
        }
    }
}
