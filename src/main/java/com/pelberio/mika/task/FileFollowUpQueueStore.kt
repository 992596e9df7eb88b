/*
 * Keeps the follow-up queue as a JSON array in one file (followups-v1.json); an unreadable file
 * counts as empty.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.run.RunProvenance
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** 补充输入队列的文件存储。 */
class FileFollowUpQueueStore(private val file: File) {
    /**
     * Synchronized on the store together with save, so a load never runs while this instance is
     * rewriting the file; a missing file gives an empty list.
     */
    @Synchronized
    fun load(): List<QueuedFollowUp> = runCatching {
        if (!file.isFile) return emptyList()
        // Any bad item throws, for example a missing required key or an unknown enum name, and
        // runCatching then turns the whole result into an empty list, not just that item.
        val a = JSONArray(file.readText())
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            // Absent optional keys read back as defaults: no peer gives null, a missing or empty
            // channel_message gives null, and a missing claimed gives false.
            QueuedFollowUp(
                o.getString("id"), o.getString("conversation"), o.getString("text"),
                o.getLong("created"), QueuedSource.valueOf(o.getString("source")),
                RunProvenance(RunOrigin.valueOf(o.getString("origin")), Attendance.valueOf(o.getString("attendance"))),
                o.optJSONObject("peer")?.let { ChannelPeer(it.getString("channel"), it.getString("peer"), it.getString("thread")) },
                o.optString("channel_message").takeIf { it.isNotEmpty() },
                o.optBoolean("claimed"),
            )
        }
    }.getOrDefault(emptyList())

    @Synchronized
    fun save(items: List<QueuedFollowUp>) {
        val a = JSONArray()
        for (q in items) {
            a.put(
                JSONObject()
                    .put("id", q.id).put("conversation", q.conversationId).put("text", q.text)
                    .put("created", q.createdAtMs).put("source", q.source.name)
                    .put("origin", q.provenance.origin.name).put("attendance", q.provenance.attendance.name)
                    .put("peer", q.channelPeer?.let { JSONObject().put("channel", it.channelId).put("peer", it.peerId).put("thread", it.threadId) })
                    .put("channel_message", q.channelMessageId)
                    .put("claimed", q.claimed),
            )
        }
        file.parentFile?.mkdirs()
        // Rewrites the whole list into a sibling .tmp file and renames it over the target;
        // JSONObject.put drops a null peer or channel_message key, which is the absence load
        // expects.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(a.toString())
        tmp.renameTo(file)
    }
}
