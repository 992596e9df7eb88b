/*
 * Models the progress of one run as a closed set of cases that callers can match on. Only Task
 * computes text, joining its optional parts for display.
 */
package com.pelberio.mika.core.agent

/**
 * 一轮运行中的进度,用于播报"现在进行到哪一步"。
 */
sealed interface RunProgress {
    /** 正在某段连发段。 */
    data class Batch(val steps: Int) : RunProgress

    /** 正在执行的任务 [name],附带已完成数/总数(可能缺)与当前边界 [boundary]。 */
    data class Task(val name: String, val done: Int?, val total: Int?, val boundary: String?) : RunProgress {
        /** 以 " · " 连接名称、进度与边界,空白或缺失的部分略去。 */
        val display: String
            get() {
                val n = name.takeIf { it.isNotBlank() }
                val p = if (done != null) {
                    if (total != null) "$done/$total" else "$done"
                } else null
                val b = boundary?.takeIf { it.isNotBlank() }
                // Blank or missing parts are dropped before joining. For example, name "sync",
                // done 2, total null and boundary " " give "sync · 2".
                return listOfNotNull(n, p, b).joinToString(" · ")
            }
    }

    /** 回放到第 [step] 步(共 [total] 步)。 */
    data class Replay(val step: Int, val total: Int) : RunProgress

    /** 在等待 [app]。 */
    data class WaitingForApp(val app: String) : RunProgress
}
