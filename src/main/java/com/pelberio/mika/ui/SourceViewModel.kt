/*
 * The state behind the source page of one answer: the evidence the run's record names (the place
 * that was read, the screenshots and the reported sources, through evidenceSource), or, for an
 * answer kept from before sources were recorded, the evidence text split from the answer.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.record.RunStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/** [runId] may be null when only [legacyText] is known; [sourceName] labels an app by package. */
class SourceViewModel(
    private val runStore: RunStore,
    val runId: String?,
    val legacyText: String?,
    private val sourceName: (String) -> String,
) {
    private val _source = MutableStateFlow<EvidenceSource?>(null)

    /** Null until load has read the record. */
    val source: StateFlow<EvidenceSource?> = _source.asStateFlow()

    /** Reads the run's record on the IO dispatcher; without a run id the source is empty. */
    suspend fun load() {
        _source.value = withContext(Dispatchers.IO) {
            evidenceSource(runId?.let(runStore::events).orEmpty(), sourceName)
        }
    }
}
