/*
 * One suggested task on the chat home screen: a short title and the prompt it sends.
 */
package com.pelberio.mika.settings

import kotlinx.serialization.Serializable

@Serializable
data class RecommendedTask(
    val id: String,
    val title: String,
    val prompt: String,
)
