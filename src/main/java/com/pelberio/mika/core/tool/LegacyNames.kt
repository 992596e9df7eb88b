/*
 * Maps tool names from older versions onto the current tools. A name resolves through, in order:
 * the known tools themselves, renames (current name -> old name, the old one possibly written
 * under its group's former prefix), former group prefixes (browser_x -> web_x, x -> phone_x) and
 * moves with exactly one replacement. hint says what to use instead of a retired or moved name,
 * and rewrite updates old names inside a text such as a saved skill.
 */
package com.pelberio.mika.core.tool

class LegacyNames(
    private val known: ToolIndex,
    private val formerPrefix: Map<String, String>,
    private val renamed: Map<String, String>,
    private val retired: Map<String, String>,
    private val moved: Map<String, List<String>>,
) {
    /** Old name -> current name, from the renames with and without the group's former prefix. */
    private val renamedBack: Map<String, String> = buildMap {
        for ((now, old) in renamed) {
            put(old, now)
            val former = formerPrefix[now.substringBefore('_')]
            if (former != null && !old.startsWith(former)) put(former + old, now)
        }
    }

    /** The current tool name for [name], or null when there is none. */
    fun resolve(name: String): String? {
        if (name in known) return name
        renamedBack[name]?.let { return it }
        for ((group, former) in formerPrefix) {
            if (former.isNotEmpty() && !name.startsWith(former)) continue
            val now = "${group}_${name.removePrefix(former)}"
            if (now in known) return now
            renamedBack[name.removePrefix(former)]?.takeIf { it.startsWith("${group}_") }?.let { return it }
        }
        return moved[name]?.singleOrNull()
    }

    /** What to do instead of calling the retired or moved [name], or null when it is neither. */
    fun hint(name: String): String? =
        retired[name] ?: moved[name]?.let { "use ${it.joinToString(" or ")} instead" }

    /** [text] with every old tool name replaced by its current name. */
    fun rewrite(text: String): String = NAME.replace(text) { m ->
        val name = m.value
        if (name in known) name else resolve(name) ?: name
    }

    private companion object {
        val NAME = Regex("\\b[a-z][a-z0-9]*(?:_[a-z0-9]+)+\\b")
    }
}
