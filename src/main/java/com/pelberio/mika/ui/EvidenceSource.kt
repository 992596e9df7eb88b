/*
 * What backs an answer: the place that was read, the screenshot ids that show it, and the sources
 * the model named (one line each), when it named any.
 */
package com.pelberio.mika.ui

data class EvidenceSource(
    val place: String?,
    val screenshots: List<String>,
    val sources: List<String> = emptyList(),
)
