/*
 * A tool offered to the model: its name, its description and its parameters as JSON Schema text.
 */
package com.pelberio.mika.core.model

data class ToolSpec(
    val name: String,
    val description: String,
    val parametersJsonSchema: String,
)
