/*
 * Turns the stored choice into the engine to run, given what the system recogniser can do and
 * which providers exist.
 */
package com.pelberio.mika.voice

import com.pelberio.mika.settings.Provider

object SpeechResolver {
    fun resolve(choice: SpeechChoice, capability: SystemCapability, providers: List<Provider>): SpeechEngineSpec =
        when (choice) {
            SpeechChoice.Off -> SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.Off)
            // Auto takes the system recogniser only when it is there and has answered before.
            SpeechChoice.Auto ->
                if (capability.usable) SpeechEngineSpec.System(capability.onDevice)
                else SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.SystemUnavailable)
            // An explicit System choice still needs a recogniser, but is tried even when silent.
            SpeechChoice.System ->
                if (capability.available) SpeechEngineSpec.System(capability.onDevice)
                else SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.SystemUnavailable)
            is SpeechChoice.Doubao -> SpeechEngineSpec.Doubao(choice.resourceId)
            is SpeechChoice.FunAsr -> SpeechEngineSpec.FunAsr(choice.url, choice.language)
            is SpeechChoice.Bailian ->
                SpeechEngineSpec.Bailian(choice.model, choice.region, choice.workspace, choice.language)
            is SpeechChoice.Provider -> providers.firstOrNull { it.id == choice.providerId }
                ?.let { SpeechEngineSpec.Provider(it, choice.model, SpeechOptions.method(choice.model)) }
                ?: SpeechEngineSpec.Unavailable(SpeechEngineSpec.Why.ProviderMissing)
        }
}
