/*
 * Serializable description of a shared file, whose SHA-256 digest may be absent and defaults to
 * null.
 */
package com.pelberio.mika.chat

import kotlinx.serialization.Serializable

@Serializable
data class SharedFile(
    val name: String,
    val size: Long,
    val savedAs: String,
    val uri: String,
    val sha256: String? = null
)
