/*
 * Reads one tool call's JSON arguments against the tool's ToolDef. Construction checks that every
 * required field is present; each typed getter returns null for an absent (or JSON null) field and
 * throws ArgError when a present value has the wrong type or falls outside the given bounds, so a
 * tool never runs with a malformed value. ArgError names the field and why it was rejected.
 */
package com.pelberio.mika.core.tool

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/** A malformed argument: [field] is the argument's name and the message says what is wrong. */
class ArgError(val field: String, reason: String) : Exception("$field: $reason")

/** The arguments [o] of one call to the tool described by [def]. */
class Args(val def: ToolDef, val o: JsonObject) {
    init {
        for (k in def.required) if (value(k) == null) throw ArgError(k, "is required")
    }

    /** The value of [key], with JSON null read as absent. */
    private fun value(key: String): JsonElement? = o[key]?.takeIf { it !is JsonNull }

    /** A string of [min]..[max] characters, or null when absent. */
    fun str(key: String, min: Int = 1, max: Int = DEFAULT_MAX): String? {
        val v = value(key) ?: return null
        val s = (v as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw ArgError(key, "must be a string")
        if (s.length < min || s.length > max) throw ArgError(key, "must be $min-$max characters")
        return s
    }

    /** An integer in [min]..[max], or null when absent. */
    fun int_(key: String, min: Int = Int.MIN_VALUE, max: Int = Int.MAX_VALUE): Int? {
        val v = value(key) ?: return null
        val n = (v as? JsonPrimitive)?.intOrNull ?: throw ArgError(key, "must be an integer")
        if (n < min || n > max) throw ArgError(key, "must be between $min and $max")
        return n
    }

    /** A boolean, or [default] when absent. */
    fun bool(key: String, default: Boolean): Boolean {
        val v = value(key) ?: return default
        return (v as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
            ?: throw ArgError(key, "must be true or false")
    }

    /**
     * A list of [minItems]..[maxItems] strings, each 1..[maxLen] characters, or null when absent.
     */
    fun strList(key: String, minItems: Int, maxItems: Int, maxLen: Int = DEFAULT_MAX): List<String>? {
        val v = value(key) ?: return null
        val items = v as? JsonArray ?: throw ArgError(key, "must be an array of strings")
        if (items.size < minItems || items.size > maxItems) {
            throw ArgError(key, "must hold $minItems-$maxItems items")
        }
        return items.map {
            val s = (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
                ?: throw ArgError(key, "must be an array of strings")
            if (s.isEmpty() || s.length > maxLen) throw ArgError(key, "items must be 1-$maxLen characters")
            s
        }
    }

    /** A screen point on the 0-999 scale, or null when absent. */
    fun coord(key: String): Int? = int_(key, 0, 999)

    /** An element ref such as `@e3`, or null when absent. */
    fun ref(key: String = "ref"): String? = str(key)?.also {
        if (!PAGE_REF_RE.matches(it)) throw ArgError(key, "must look like @e3")
    }

    private companion object {
        const val DEFAULT_MAX = 2000
    }
}
