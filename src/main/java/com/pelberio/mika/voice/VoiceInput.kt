/*
 * Builds a voice-input session from the user's engine choice, what system speech can do, and the
 * configured providers. It checks that the engine is available, that the app has microphone
 * permission, and that any needed key exists. Each of these failures comes back as a FailedSession
 * instead of an exception, so callers always get a SpeechSession. Streaming engines get a
 * streaming PcmRecorder and a lazy connect lambda. The provider engine records plain audio and
 * hands a WAV to a Transcriber.
 */
package com.pelberio.mika.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderStore

/**
 * The whole voice layer behind one [VoiceSource.start]: resolve the chain, open the mic,
 * hand back a [SpeechSession].
 */
class VoiceInput(
    context: Context,
    private val settings: SpeechSettings,
    private val providers: ProviderStore,
    private val transcriber: (Provider) -> Transcriber = {
        Transcriber(ProviderStore.modelHttp, providers.clientHeaders(it))
    },
) : VoiceSource {
    // Only the application context is kept, so this object never holds the shorter-lived context
    // it was given.
    private val context = context.applicationContext

    // Settings and providers are read each time it is called, so later changes take effect without
    // rebuilding this object; the systemSilent flag is passed on as silentWins.
    override fun spec(): SpeechEngineSpec = SpeechResolver.resolve(
        choice = settings.choice.value,
        capability = SystemSpeech.capability(context, silentWins = settings.systemSilent.value),
        providers = providers.providers.value,
    )

    override fun start(language: String?): SpeechSession {
        // Resolved once per start, so the early check and every branch below see the same spec.
        val spec = spec()
        // Tested before permission, so an unconfigured engine reports Unavailable even when the
        // microphone is not granted.
        if (spec is SpeechEngineSpec.Unavailable) {
            return FailedSession(SpeechFailure.Unavailable(spec.why))
        }
        // Checked before any recorder or connection is created, so a denied permission never opens
        // audio.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) return FailedSession(SpeechFailure.NoPermission)

        // An explicit language wins; otherwise the app language becomes a speech tag. Only the
        // System and Provider branches use it, while FunAsr and Bailian take spec.language.
        val lang = language ?: SystemSpeech.speechTag(AppLanguage.current(context))
        // The Unavailable case repeats the early return so that the when covers every spec type.
        return when (spec) {
            is SpeechEngineSpec.Doubao -> {
                // Missing Doubao credentials fail the session before the recorder exists.
                val creds = settings.doubaoCredentials()
                    ?: return FailedSession(SpeechFailure.Unavailable(
                        SpeechEngineSpec.Why.DoubaoNotConfigured))
                // Streaming PCM frames to the live Doubao socket.
                DoubaoSpeech(PcmRecorder(streaming = true), { doubaoConnect(creds, spec, settings.doubaoUrl) })
            }
            is SpeechEngineSpec.FunAsr -> {
                // A local server: only the URL is needed, no credentials.
                LiveSpeech(
                    recorder = PcmRecorder(streaming = true, takeFrames = true),
                    protocol = FunAsrProtocol(spec.language),
                    connect = { LiveAsrTransport().connect(spec.url) },
                )
            }
            is SpeechEngineSpec.Bailian -> {
                // A keyless region stops the session before the microphone opens,
                // like a keyless Doubao above.
                val key = settings.bailianKey(spec.region)
                    ?: return FailedSession(SpeechFailure.Unavailable(
                        SpeechEngineSpec.Why.BailianNotConfigured))
                LiveSpeech(
                    recorder = PcmRecorder(streaming = true, takeFrames = true),
                    protocol = BailianProtocol(spec.model, spec.language),
                    connect = {
                        LiveAsrTransport().connect(
                            url = settings.bailianEndpoint(spec.region, spec.workspace),
                            headers = mapOf("Authorization" to "Bearer $key"),
                        )
                    },
                )
            }
            is SpeechEngineSpec.System -> SystemSpeechSession(
                context = context,
                onDevice = spec.onDevice,
                locale = lang,
                startCue = settings::systemStartCue,
                checkMyVoice = settings::noteSystemAnswered,
                services = SystemSpeech.attempts(
                    SystemSpeech.services(context),
                    settings.systemService,
                ),
            )
            is SpeechEngineSpec.Provider -> {
                val provider = spec.provider
                // Each session gets a fresh Transcriber from the injected factory.
                val t = transcriber(provider)
                val iso = SystemSpeech.isoCode(lang)
                // The API key is looked up inside the lambda, so it is read when a recording is
                // transcribed, not when the session starts.
                ProviderSpeech(
                    recorder = PcmRecorder(),
                    transcribe = { wav ->
                        t.transcribe(
                            provider = provider,
                            apiKey = providers.providerKey(provider.id),
                            model = spec.model,
                            method = spec.method,
                            wav = wav,
                            languageTag = iso,
                        )
                    },
                )
            }
            is SpeechEngineSpec.Unavailable -> FailedSession(SpeechFailure.Unavailable(spec.why))
        }
    }
}
