/*
 * Holds the short texts that tool results and refusals hand back to the model, keyed by dotted
 * names ("failure.ref_expired", "switch.by_target"). They are read once from the classpath
 * resource prompts/feedback.properties (UTF-8); get fails on an unknown key, format fills {name}
 * placeholders and section returns every entry under a prefix with the prefix cut off.
 */
package com.pelberio.mika.core.prompt

import java.io.InputStreamReader
import java.util.Properties

/** Feedback wording by key. */
object Feedback {
    private const val PATH = "prompts/feedback.properties"

    private val texts: Map<String, String> by lazy {
        val stream = Feedback::class.java.classLoader?.getResourceAsStream(PATH)
            ?: error("missing feedback texts $PATH")
        val props = Properties()
        stream.use { props.load(InputStreamReader(it, Charsets.UTF_8)) }
        props.stringPropertyNames().associateWith { props.getProperty(it) }
    }

    /** The text for [key]; an unknown key is an error. */
    operator fun get(key: String): String = texts[key] ?: error("missing feedback text $key")

    /** The text for [key] with each `{name}` replaced by its value. */
    fun format(key: String, vararg args: Pair<String, String>): String =
        args.fold(get(key)) { text, (name, value) -> text.replace("{$name}", value) }

    /** Every entry whose key starts with [prefix], keyed by the rest of the key. */
    fun section(prefix: String): Map<String, String> =
        texts.filterKeys { it.startsWith(prefix) }.mapKeys { it.key.removePrefix(prefix) }
}
