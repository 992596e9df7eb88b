/*
 * What a stored memory is about, and whether it is in use or still awaits the user's approval.
 */
package com.pelberio.mika.core.memory

import kotlinx.serialization.Serializable

/** The three groups the memory screen shows. */
@Serializable
enum class MemoryKind { fact, preference, procedure }

/** An active memory is used by the agent; a pending one waits for approval. */
@Serializable
enum class MemoryStatus { active, pending }
