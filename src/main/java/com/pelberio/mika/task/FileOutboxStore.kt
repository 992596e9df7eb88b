/*
 * The outbox entries (outbox-v3.json) as a JSON array, rewritten on each change; each delivery
 * is stored with its kind and fields. An unreadable file counts as empty.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.DeliveryState
import com.pelberio.mika.core.run.OutboxEntry
import com.pelberio.mika.core.run.OutboxStore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** 发件箱的文件存储。 */
class FileOutboxStore(private val file: File) : OutboxStore {
    /**
     * Read from the file once, on first use, then kept in memory keyed by delivery id;
     * LinkedHashMap keeps first-insertion order, so putting an existing id again replaces the
     * entry in place without moving it.
     */
    private val entries: LinkedHashMap<String, OutboxEntry> by lazy { load() }

    @Synchronized
    override fun all(): List<OutboxEntry> = entries.values.toList()

    @Synchronized
    override fun put(entry: OutboxEntry) {
        // Every put rewrites the whole file, even when the entry is unchanged.
        entries[entry.delivery.id] = entry
        write()
    }

    @Synchronized
    override fun remove(deliveryId: String) {
        // The file is rewritten only when an entry was actually removed.
        if (entries.remove(deliveryId) != null) write()
    }

    private fun load(): LinkedHashMap<String, OutboxEntry> {
        val out = LinkedHashMap<String, OutboxEntry>()
        // Entries are added as they parse, so when one fails the earlier ones are kept, and that
        // one and all after it are dropped; a missing file returns the empty map.
        runCatching {
            if (!file.isFile) return out
            val a = JSONArray(file.readText())
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                val p = o.getJSONObject("peer")
                val d = o.getJSONObject("delivery")
                val id = d.getString("id")
                val thread = d.getString("thread")
                // The four named kinds are matched by string, and everything else is read as an
                // image; title and sha256 become null when their key is absent, and a missing size
                // reads as 0.
                val delivery = when (d.getString("kind")) {
                    "ask" -> Delivery.Ask(id, thread, d.getString("ask"), Delivery.Ask.Kind.valueOf(d.getString("ask_kind")), d.getString("text"))
                    "result" -> Delivery.Result(id, thread, d.getString("text"), d.optString("title").takeIf { d.has("title") })
                    "notice" -> Delivery.Notice(id, thread, d.getString("text"))
                    "progress" -> Delivery.Progress(id, thread, d.getString("text"))
                    else -> Delivery.Image(id, thread, d.getString("uri"), d.optLong("size"), d.optString("sha256").takeIf { d.has("sha256") })
                }
                out[id] = OutboxEntry(
                    o.getString("channel"),
                    ChannelPeer(p.getString("channel"), p.getString("peer"), p.getString("thread")),
                    delivery, DeliveryState.valueOf(o.getString("state")),
                )
            }
        }
        return out
    }

    private fun write() {
        val a = JSONArray()
        for (e in entries.values) {
            val d = e.delivery
            // The fields every delivery shares go in first, then the kind-specific ones; a null
            // title or sha256 leaves its key out, which matches the has() checks in load.
            val dj = JSONObject().put("id", d.id).put("thread", d.threadId)
            when (d) {
                is Delivery.Ask -> dj.put("kind", "ask").put("ask", d.askId).put("ask_kind", d.kind.name).put("text", d.text)
                is Delivery.Result -> dj.put("kind", "result").put("text", d.text).put("title", d.title)
                is Delivery.Notice -> dj.put("kind", "notice").put("text", d.text)
                is Delivery.Progress -> dj.put("kind", "progress").put("text", d.text)
                is Delivery.Image -> dj.put("kind", "image").put("uri", d.uri).put("size", d.size).put("sha256", d.sha256)
            }
            a.put(
                JSONObject().put("channel", e.channelId)
                    .put("peer", JSONObject().put("channel", e.peer.channelId).put("peer", e.peer.peerId).put("thread", e.peer.threadId))
                    .put("delivery", dj).put("state", e.state.name),
            )
        }
        file.parentFile?.mkdirs()
        // The array goes to a .tmp file next to the target, which is then renamed over it.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(a.toString())
        tmp.renameTo(file)
    }
}
