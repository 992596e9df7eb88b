/*
 * The run lifecycle records (runs-v3.json): every StoredRun as one entry of a JSON array, rewritten
 * on each change. An unreadable file counts as empty.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunPhase
import com.pelberio.mika.core.run.RunStore
import com.pelberio.mika.core.run.StoredRun
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** 运行记录的文件存储。 */
class FileRunStateStore(private val file: File) : RunStore {
    /**
     * Loaded lazily on first use and kept in memory keyed by RunId, in first-save order; every
     * change below rewrites the whole file.
     */
    private val runs: LinkedHashMap<RunId, StoredRun> by lazy { load() }

    @Synchronized
    override fun save(run: StoredRun) {
        runs[run.id] = run
        write()
    }

    @Synchronized
    override fun get(id: RunId): StoredRun? = runs[id]

    @Synchronized
    override fun all(): List<StoredRun> = runs.values.toList()

    @Synchronized
    override fun interruptUnfinished() {
        // Marks each Running run Interrupted and inactive and leaves other phases alone; the file
        // is written even when nothing changed. Replacing the value of an existing key is not a
        // structural change to the map, so it does not break this iteration.
        for ((id, run) in runs) {
            if (run.phase == RunPhase.Running) runs[id] = run.copy(phase = RunPhase.Interrupted, active = false)
        }
        write()
    }

    private fun load(): LinkedHashMap<RunId, StoredRun> {
        val out = LinkedHashMap<RunId, StoredRun>()
        // Runs parsed before a bad entry stay loaded, while that entry and the rest are dropped; a
        // missing file gives an empty map.
        runCatching {
            if (!file.isFile) return out
            val a = JSONArray(file.readText())
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                // A missing active reads as false; reply, succeeded, window and condition read as
                // null when their key is absent, which is how write stores a null.
                val run = StoredRun(
                    RunId(o.getString("id")), o.getString("thread"), o.getString("goal"),
                    RunPhase.valueOf(o.getString("phase")), o.optBoolean("active"),
                    o.optString("reply").takeIf { o.has("reply") },
                    if (o.has("succeeded")) o.getBoolean("succeeded") else null,
                    o.optString("window").takeIf { o.has("window") },
                    o.optString("condition").takeIf { o.has("condition") },
                )
                out[run.id] = run
            }
        }
        return out
    }

    private fun write() {
        val a = JSONArray()
        for (r in runs.values) {
            a.put(
                JSONObject().put("id", r.id.value).put("thread", r.threadId).put("goal", r.goal)
                    .put("phase", r.phase.name).put("active", r.active).put("reply", r.reply)
                    .put("succeeded", r.runSucceeded).put("window", r.triggerWindowKey)
                    .put("condition", r.triggerCondition),
            )
        }
        file.parentFile?.mkdirs()
        // Written to a .tmp file and renamed over runs-v3.json.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(a.toString())
        tmp.renameTo(file)
    }
}
