/*
 * Keeps the sandbox's /opt/mika/skills in step with the guides bundled on the class path
 * (skills/index.txt names the folders; each has SKILL.md, scripts/manifest.json and the script
 * files the manifest names). A file is rewritten only when its bytes differ; scripts are made
 * executable.
 */
package com.pelberio.mika.cap.sandbox

import android.content.Context
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.knowledge.ScriptManifest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SkillsSync {

    /** The bundled skill files, keyed by their path under the skills folder. */
    val bundled: Map<String, ByteArray> by lazy {
        val names = read("skills/index.txt")?.decodeToString()?.lines()
            ?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        buildMap {
            for (dir in names) {
                read("skills/$dir/SKILL.md")?.let { put("$dir/SKILL.md", it) }
                val manifest = read("skills/$dir/scripts/manifest.json") ?: continue
                put("$dir/scripts/manifest.json", manifest)
                for (entry in ScriptManifest.parse(manifest.decodeToString())) {
                    if (entry.file.isEmpty()) continue
                    val rel = if ('/' in entry.file) "$dir/${entry.file}" else "$dir/scripts/${entry.file}"
                    read("skills/$rel")?.let { put(rel, it) }
                }
            }
        }
    }

    /** Syncs while the sandbox state stays ready. */
    suspend fun sync(context: Context, state: SandboxState) =
        sync(SandboxDirs(context)) { state.status.value is SandboxStatus.Ready }

    /** Writes every bundled file that differs; stops early once [keepGoing] says no. */
    suspend fun sync(dirs: SandboxDirs, keepGoing: () -> Boolean) = withContext(Dispatchers.IO) {
        dirs.skills.mkdirs()
        for ((rel, bytes) in bundled) {
            if (!keepGoing()) break
            if (matches(dirs, rel, bytes)) continue
            dirs.gate.replace(dirs.skills, rel, bytes, if ("/scripts/" in rel && !rel.endsWith(".json")) 493 else 420)
        }
    }

    /** Whether the synced copy of [rel] holds exactly [expected]. */
    fun matches(dirs: SandboxDirs, rel: String, expected: ByteArray): Boolean = runCatching {
        dirs.gate.openRead(dirs.skills, rel).use {
            it.size == expected.size.toLong() && it.read(0, expected.size).contentEquals(expected)
        }
    }.getOrDefault(false)

    private fun read(path: String): ByteArray? =
        SkillsSync::class.java.classLoader?.getResourceAsStream(path)?.use { it.readBytes() }
}
