/*
 * Describes one tool to the model: its name, description, per-parameter JSON schemas and the
 * required parameter names. schema joins them into the object schema the model is given, and
 * spec wraps that as the model layer's ToolSpec.
 */
package com.pelberio.mika.core.tool

import com.pelberio.mika.core.model.ToolSpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

data class ToolDef(
    val name: String,
    val description: String,
    val parameters: Map<String, JsonObject> = emptyMap(),
    val required: List<String> = emptyList(),
) {
    /** The parameters as one JSON object schema. */
    val schema: JsonObject by lazy {
        buildJsonObject {
            put("type", "object")
            put("properties", JsonObject(parameters))
            putJsonArray("required") { required.forEach { add(JsonPrimitive(it)) } }
        }
    }

    /** The definition as the model layer sends it. */
    fun spec(): ToolSpec = ToolSpec(name, description, schema.toString())
}
