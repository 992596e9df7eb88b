/*
 * Small builders for the JSON-schema fragments a ToolDef lists per parameter (str, int_, bool,
 * strArray), plus argStr, which reads a string argument straight from raw call JSON without
 * validation, for logging and observations after the call.
 */
package com.pelberio.mika.core.tool

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** A string parameter; [enum] lists the allowed values when given. */
fun str(description: String, enum: List<String>? = null): JsonObject = buildJsonObject {
    put("type", "string")
    put("description", description)
    enum?.let { values -> putJsonArray("enum") { values.forEach { add(JsonPrimitive(it)) } } }
}

/** An integer parameter bounded by [min] and [max]. */
fun int_(description: String, min: Int, max: Int): JsonObject = buildJsonObject {
    put("type", "integer")
    put("description", description)
    put("minimum", min)
    put("maximum", max)
}

/** A boolean parameter. */
fun bool(description: String): JsonObject = buildJsonObject {
    put("type", "boolean")
    put("description", description)
}

/** An array-of-strings parameter with at most [maxItems] entries. */
fun strArray(description: String, maxItems: Int): JsonObject = buildJsonObject {
    put("type", "array")
    put("description", description)
    putJsonObject("items") { put("type", "string") }
    put("maxItems", maxItems)
}

/** The string value of [key] in raw call arguments, or null when absent or not a string. */
fun argStr(o: JsonObject, key: String): String? =
    (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
