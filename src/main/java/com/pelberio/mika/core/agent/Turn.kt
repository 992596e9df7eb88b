package com.pelberio.mika.core.agent

import com.pelberio.mika.core.memory.MemoryNote
import com.pelberio.mika.core.skills.SkillNote

/**
 * 上一轮做了什么的记录。
 */
data class Turn(
    val userText: String,                       // 用户最后一句，原文不裁
    val outcome: String,                        // 结局摘要
    val status: String,                         // 状态
    val note: String? = null,                   // 意图笔记
    val runId: String? = null,                  // 非 null = 有跑过的活
    val memoryNotes: List<MemoryNote> = emptyList(), // 上一轮用过的记忆笔记
    val usedMemory: List<String> = emptyList(),   // 上一轮用过的持久源 id
    val skillNotes: List<SkillNote> = emptyList(), // 最近一轮用过的 skill 摘要
    val unconfirmed: List<String> = emptyList(),  // 最近一轮等最终结果的外部副作用
    val result: String? = null,                 // 结果摘要
    val steers: List<String> = emptyList(),     // 这轮里中途送达的 nudge
    val interruptedReplies: List<String> = emptyList(), // 还没播完的 assistant 回复本文
    val finishedReplies: List<String> = emptyList(), // assistant 已写完的回复本文
    val groups: List<String> = emptyList(),     // 已列过的 widget 的 view_group
    val keptPage: String? = null,               // 休息小部件的轻摘要
    val keptPageClosed: String? = null,         // 这轮摘下的休息小部件
    val atMs: Long? = null,                     // 这轮的时间戳
    val verified: Boolean? = null,              // true=已核过；false=有疑点；null=未核
    // 远程任务的 task_id
    val remoteTaskId: String? = null,
)
