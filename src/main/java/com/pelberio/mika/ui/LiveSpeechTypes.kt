/*
 * The state of the live speech setup page: the tabs (the local FunASR server and one per Bailian
 * region), what is saved for each, what a Bailian form submits, and the probe in progress or its
 * failure.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.voice.AsrLanguage
import com.pelberio.mika.voice.BailianRegion
import com.pelberio.mika.voice.SpeechChoice

/** One tab of the live setup page; the cloud tabs carry their Bailian region. */
enum class FunAsrTab(val region: BailianRegion?) {
    Local(null),
    Beijing(BailianRegion.Beijing),
    Singapore(BailianRegion.Singapore);

    companion object {
        /** The tab showing [choice]: its Bailian region's tab, else the local server. */
        fun of(choice: SpeechChoice?): FunAsrTab =
            (choice as? SpeechChoice.Bailian)?.let { c -> entries.first { it.region == c.region } } ?: Local
    }
}

/** What the live services have saved: the FunASR server and, per region, the Bailian service. */
data class FunAsrSaved(
    val url: String? = null,
    val bailianKeys: Set<BailianRegion> = emptySet(),
    val models: Map<BailianRegion, String?> = emptyMap(),
    val workspaces: Map<BailianRegion, String?> = emptyMap(),
    val language: AsrLanguage = AsrLanguage.Auto,
    val bailianLanguages: Map<BailianRegion, AsrLanguage?> = emptyMap(),
) {
    /** The regions with a stored key. */
    val keys: Set<BailianRegion> get() = bailianKeys

    /** The language of the local server. */
    val localLanguage: AsrLanguage get() = language

    val languages: Map<BailianRegion, AsrLanguage?> get() = bailianLanguages
}

/** A Bailian form as submitted; a blank key keeps the stored one. */
data class BailianInput(
    val key: String,
    val model: String,
    val region: BailianRegion,
    val workspace: String,
    val language: AsrLanguage,
)

/** The probe of a live service before it is saved: running, or the failure to show. */
data class LiveProbeUi(val testing: Boolean = false, val error: String? = null)
