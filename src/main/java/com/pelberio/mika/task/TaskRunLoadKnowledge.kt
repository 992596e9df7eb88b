/*
 * Builds the agent's knowledge from the bundled notes, the personal directory under the service's
 * files dir and the learned notes, returned together with the bundled guide catalog.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.assembly.legacyNames
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.knowledge.KnowledgeStore
import com.pelberio.mika.core.knowledge.LearnedNote
import java.io.File

internal class TaskRunLoadKnowledge(private val taskRun: TaskRun) {
    // 知识库：打包的 + personal/ 个人笔记 + 学到的笔记
    // 学到的笔记里的旧称呼在读取时改写
    suspend operator fun invoke(): Pair<KnowledgeStore, GuideCatalog> {
        val userStore = KnowledgeStore.loadNotes(File(taskRun.service.filesDir, "personal"))
        val legacy = legacyNames()
        // copy() gives each learned note its rewritten text while keeping its key and other
        // fields.
        val learned = buildMap<String, LearnedNote> {
            for ((k, n) in taskRun.memoryRuntime.appKnowledge().notes())
                put(k, n.copy(text = legacy.rewrite(n.text)))
        }
        return KnowledgeStore(KnowledgeStore.loadBundled(), userStore, learned) to
            GuideCatalog.loadBundled()
    }
}
