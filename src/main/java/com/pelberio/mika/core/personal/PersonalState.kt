/*
 * Everything the personal chat persists: the messages, the background tasks, the rolling summary
 * of older history and how many leading messages that summary already covers.
 */
package com.pelberio.mika.core.personal

import kotlinx.serialization.Serializable

@Serializable
data class PersonalState(
    val messages: List<PersonalMessage> = emptyList(),
    val tasks: List<PersonalTask> = emptyList(),
    val summary: String = "",
    val covered: Int = 0,
)
