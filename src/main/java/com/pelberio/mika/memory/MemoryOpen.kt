/*
 * A request to open the memory page: on the pending drafts when [draftId] names a skill draft,
 * otherwise on the skills.
 */
package com.pelberio.mika.memory

data class MemoryOpen(val draftId: String?)
