/*
 * Loads the long texts the model reads: each tool's description and each role instruction. They
 * live as classpath resources under prompts/ (prompts/tools/NAME.md, prompts/roles/NAME.md), are
 * read once per name and kept; a missing text is an error, never an empty description.
 */
package com.pelberio.mika.core.prompt

import java.util.concurrent.ConcurrentHashMap

/** Tool descriptions and role instructions, read from `prompts/` on the class path. */
object Prompts {
    private val cache = ConcurrentHashMap<String, String>()

    /** The description the model sees for the tool [name]. */
    fun tool(name: String): String = text("prompts/tools/$name.md")

    /** The instruction text for the role [name], such as a side model's job. */
    fun role(name: String): String = text("prompts/roles/$name.md")

    /** The trimmed text of one resource, cached by path. */
    internal fun text(path: String): String = cache.getOrPut(path) {
        val stream = Prompts::class.java.classLoader?.getResourceAsStream(path)
            ?: error("missing prompt text $path")
        stream.use { it.readBytes().decodeToString().trim() }
    }
}
