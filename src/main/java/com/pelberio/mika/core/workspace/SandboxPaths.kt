/*
 * Path rules of the sandbox as seen from inside: which absolute paths exist for the agent
 * (/workspace, writable; /opt/mika/skills, read-only), how a path is normalized, and how a
 * relative path maps onto a host directory without leaving it.
 */
package com.pelberio.mika.core.workspace

import java.io.File

object SandboxPaths {
    const val WORKSPACE = "/workspace"
    const val SKILLS = "/opt/mika/skills"

    /**
     * The absolute, normalized form of [path] (relative paths are taken from /workspace), or
     * null when it is empty, climbs above the root or lies outside /workspace and the skills.
     */
    fun normalize(path: String): String? {
        if (path.isEmpty() || path.contains('\u0000')) return null
        val full = if (path.startsWith("/")) path else "$WORKSPACE/$path"
        val parts = ArrayList<String>()
        for (part in full.split('/')) {
            when (part) {
                "", "." -> {}
                ".." -> if (parts.isEmpty()) return null else parts.removeAt(parts.size - 1)
                else -> parts += part
            }
        }
        val normalized = "/" + parts.joinToString("/")
        return normalized.takeIf { under(it, WORKSPACE) || under(it, SKILLS) }
    }

    /** Whether the normalized [path] lies in the writable /workspace. */
    fun isWritable(path: String): Boolean = under(path, WORKSPACE)

    /** The host file for [rel] under [root], or null when [rel] would leave [root]. */
    fun resolveHost(root: File, rel: String): File? {
        if (rel.split('/').any { it == ".." }) return null
        val file = if (rel.isEmpty()) root else File(root, rel)
        val base = root.canonicalFile
        val canonical = file.canonicalFile
        return file.takeIf { canonical == base || canonical.path.startsWith(base.path + File.separator) }
    }

    private fun under(path: String, root: String) = path == root || path.startsWith("$root/")
}
