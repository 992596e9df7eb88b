/*
 * Stores at most one teach session as JSON in a teach folder under the given directory. save
 * writes it, and load reads, validates and redacts it. Whenever the stored file cannot be used,
 * the whole folder is removed. All three methods synchronize on the instance.
 */
package com.pelberio.mika.teach

import com.pelberio.mika.core.teach.TeachCodec
import com.pelberio.mika.core.teach.TeachSession
import com.pelberio.mika.core.teach.TeachSkill
import com.pelberio.mika.core.teach.TeachTrace
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Persistence for the resumable session. One JSON file under "teach" in the given dir.
 * Writes are temp-then-atomic-move so a crash mid-save never leaves a half-written session file.
 */
class TeachFiles(dir: File) {
    private val root = File(dir, "teach")
    private val file = File(root, "session.json")

    /** Replace the one persisted session (one skill in flight). */
    @Synchronized
    fun save(session: TeachSession) {
        // A session whose id fails the skill-id pattern is dropped without an error, so such an id
        // never reaches disk.
        if (!TeachSkill.ID.matches(session.id)) return
        root.mkdirs()
        val tmp = File(root, "session.json.tmp")
        tmp.writeText(TeachCodec.encode(session))
        // REPLACE_EXISTING lets the move overwrite the previous session. The temp file sits in the
        // same folder as the target.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * @return the persisted session, redacted, or null when absent. An unreadable or corrupt file,
     * or one whose id is not a skill id, is deleted and null is returned.
     */
    @Synchronized
    fun load(): TeachSession? {
        if (!file.isFile) return null
        val text = try {
            file.readText()
        } catch (_: Exception) {
            delete()
            return null
        }
        val session = try {
            TeachCodec.decode(text)
        } catch (_: Exception) {
            delete() // corrupt
            return null
        }
        if (!TeachSkill.ID.matches(session.id)) {
            delete() // not a skill id
            return null
        }
        // Redact on load; rewrite the file when redaction changed it.
        val safe = TeachTrace.redactStored(session)
        // This re-enters the synchronized save on the lock already held, which the JVM allows. A
        // failed rewrite is ignored, and the redacted copy is still returned.
        if (safe != session) runCatching { save(safe) }
        return safe
    }

    /** Delete the session folder recursively. */
    @Synchronized
    fun delete() {
        root.deleteRecursively()
    }
}
