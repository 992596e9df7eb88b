/*
 * Small text rules of teaching: which goals may be taught, and how user text is flattened or
 * quoted before it goes into a prompt or a skill header.
 */
package com.pelberio.mika.core.teach

import com.pelberio.mika.core.memory.SensitiveFilter

/** A goal is taught only when it is non-blank, at most 200 characters and holds no secret. */
fun teachGoalAccepted(goal: String): Boolean {
    val g = goal.trim()
    return g.isNotEmpty() && g.length <= 200 && SensitiveFilter.hit(g) == null
}

/** [s] on one line: runs of whitespace, newlines included, become one space. */
internal fun plain(s: String): String = s.replace(Regex("\\s+"), " ").trim()

/** [s] as a double-quoted YAML scalar on one line. */
internal fun yaml(s: String): String = "\"" + plain(s).replace("\\", "\\\\").replace("\"", "\\\"") + "\""
