/*
 * Keeps the speech settings in settings/speech.json: the engine choice, the Doubao credentials and
 * Bailian keys (stored encrypted), the FunASR server, the per-region Bailian model, workspace and
 * language, the last live service, the cloud engines' endpoints (their own hosts unless set), and
 * what is known of the system recogniser: the service that last answered and how many starts in a
 * row went unanswered. After three unanswered starts the recogniser counts as silent until it
 * answers again.
 */
package com.pelberio.mika.voice

import android.content.Context
import com.pelberio.mika.settings.JsonFiles
import com.pelberio.mika.settings.KeyCipher
import com.pelberio.mika.settings.KeystoreKeyCipher
import java.io.File
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable

class SpeechSettings(private val file: File, private val cipher: KeyCipher) {
    @Serializable
    private data class StoredBailian(
        val model: String = "fun-asr-realtime",
        val workspace: String = "",
        val language: AsrLanguage = AsrLanguage.Auto,
        val keyEncrypted: String? = null,
    )

    @Serializable
    private data class Stored(
        /** off, auto, system, doubao, funasr, bailian or provider. */
        val choice: String = AUTO,
        val doubaoResource: String = "volc.seedasr.sauc.duration",
        val doubaoEncrypted: String? = null,
        val providerId: String? = null,
        val providerModel: String? = null,
        val funAsrUrl: String? = null,
        val funAsrLanguage: AsrLanguage = AsrLanguage.Auto,
        val bailian: Map<BailianRegion, StoredBailian> = emptyMap(),
        /** The region of the chosen Bailian service. */
        val bailianRegion: BailianRegion? = null,
        /** funasr or a region name: the live service to restore. */
        val lastLive: String? = null,
        val systemService: String? = null,
        val unanswered: Int = 0,
        /** Replaces every region's Bailian endpoint (a gateway or a test server) when set. */
        val bailianEndpoint: String? = null,
        val doubaoUrl: String = DoubaoFrames.URL,
    )

    private var stored: Stored = JsonFiles.read(file, Stored.serializer()) ?: Stored()

    private val _choice = MutableStateFlow(choiceOf(stored))
    val choice: StateFlow<SpeechChoice> = _choice.asStateFlow()

    private val _systemSilent = MutableStateFlow(stored.unanswered >= SILENT_AFTER)
    val systemSilent: StateFlow<Boolean> = _systemSilent.asStateFlow()

    /** Stores [choice] as the engine; live services are saved through their own calls. */
    fun setChoice(choice: SpeechChoice) = store(
        when (choice) {
            SpeechChoice.Off -> stored.copy(choice = OFF)
            SpeechChoice.Auto -> stored.copy(choice = AUTO)
            SpeechChoice.System -> stored.copy(choice = SYSTEM)
            is SpeechChoice.Doubao -> stored.copy(choice = DOUBAO, doubaoResource = choice.resourceId)
            is SpeechChoice.FunAsr -> withFunAsr(stored, choice.url, choice.language)
            is SpeechChoice.Bailian -> withBailian(stored, choice)
            is SpeechChoice.Provider ->
                stored.copy(choice = PROVIDER, providerId = choice.providerId, providerModel = choice.model)
        },
    )

    val hasDoubaoCredentials: Boolean get() = doubaoCredentials() != null

    fun doubaoCredentials(): DoubaoCredentials? {
        val json = decrypt(stored.doubaoEncrypted) ?: return null
        return runCatching { JsonFiles.json.decodeFromString(StoredDoubao.serializer(), json) }.getOrNull()
            ?.let { DoubaoCredentials(it.apiKey, it.appId, it.accessKey) }
            ?.takeIf { it.valid }
    }

    /** Saves the credentials and chooses Doubao with [resourceId]. */
    fun saveDoubao(credentials: DoubaoCredentials, resourceId: String) {
        require(credentials.valid) { "incomplete Doubao credentials" }
        val json = JsonFiles.json.encodeToString(StoredDoubao.serializer(),
            StoredDoubao(credentials.apiKey, credentials.appId, credentials.accessKey))
        store(stored.copy(choice = DOUBAO, doubaoResource = resourceId, doubaoEncrypted = encrypt(json)))
    }

    /** Forgets the credentials; a Doubao choice falls back to automatic. */
    fun clearDoubao() = store(stored.copy(
        doubaoEncrypted = null,
        choice = if (stored.choice == DOUBAO) AUTO else stored.choice,
    ))

    val funAsrUrl: String? get() = stored.funAsrUrl
    val funAsrLanguage: AsrLanguage get() = stored.funAsrLanguage

    /** Saves the FunASR server and chooses it. */
    fun saveFunAsr(url: String, language: AsrLanguage) = store(withFunAsr(stored, url, language))

    fun bailianKey(region: BailianRegion): String? = decrypt(stored.bailian[region]?.keyEncrypted)
    fun hasBailianKey(region: BailianRegion): Boolean = bailianKey(region) != null
    fun bailianModel(region: BailianRegion): String? = stored.bailian[region]?.model
    fun bailianWorkspace(region: BailianRegion): String? = stored.bailian[region]?.workspace
    fun bailianLanguage(region: BailianRegion): AsrLanguage? = stored.bailian[region]?.language

    /** Saves the region's service and chooses it; a blank [key] keeps the stored key. */
    fun saveBailian(key: String, choice: SpeechChoice.Bailian) {
        val next = withBailian(stored, choice)
        store(if (key.isBlank()) next else next.copy(bailian = next.bailian + (choice.region to
            next.bailian.getValue(choice.region).copy(keyEncrypted = encrypt(key.trim())))))
    }

    /**
     * Forgets the region's key and settings. A choice of that region falls back to automatic, and
     * the last live service falls back to the FunASR server when one is saved.
     */
    fun clearBailian(region: BailianRegion) {
        val s = stored
        val chosen = s.choice == BAILIAN && s.bailianRegion == region
        store(s.copy(
            bailian = s.bailian - region,
            choice = if (chosen) AUTO else s.choice,
            bailianRegion = if (chosen) null else s.bailianRegion,
            lastLive = if (s.lastLive == region.name) s.funAsrUrl?.let { FUNASR } else s.lastLive,
        ))
    }

    /** The Bailian socket for [region] and [workspace]. */
    fun bailianEndpoint(region: BailianRegion, workspace: String): String =
        stored.bailianEndpoint ?: region.endpoint(workspace)

    val doubaoUrl: String get() = stored.doubaoUrl

    /** Points the cloud engines at other servers; the defaults are the services' own hosts. */
    fun setEndpoints(bailian: String? = null, doubao: String = DoubaoFrames.URL) =
        store(stored.copy(bailianEndpoint = bailian, doubaoUrl = doubao))

    /** The live service (FunASR or Bailian) saved last, to restore with one tap. */
    val lastLive: SpeechChoice?
        get() = stored.lastLive?.let { liveOf(stored, it) }

    /** The flattened recognition service that last answered. */
    val systemService: String? get() = stored.systemService

    /** Counts a start of the system recogniser that has not answered yet. */
    fun systemStartCue() = store(stored.copy(unanswered = stored.unanswered + 1))

    /** The recogniser answered through [service] (null for the default one). */
    fun noteSystemAnswered(service: String?) = store(stored.copy(unanswered = 0, systemService = service))

    @Serializable
    private data class StoredDoubao(val apiKey: String = "", val appId: String = "", val accessKey: String = "")

    @Synchronized
    private fun store(next: Stored) {
        JsonFiles.write(file, Stored.serializer(), next)
        stored = next
        _choice.value = choiceOf(next)
        _systemSilent.value = next.unanswered >= SILENT_AFTER
    }

    private fun encrypt(text: String) = Base64.getEncoder().encodeToString(cipher.encrypt(text.toByteArray()))

    private fun decrypt(encoded: String?): String? = encoded?.let {
        runCatching { cipher.decrypt(Base64.getDecoder().decode(it)).toString(Charsets.UTF_8) }.getOrNull()
    }

    companion object {
        private const val OFF = "off"
        private const val AUTO = "auto"
        private const val SYSTEM = "system"
        private const val DOUBAO = "doubao"
        private const val FUNASR = "funasr"
        private const val BAILIAN = "bailian"
        private const val PROVIDER = "provider"
        private const val SILENT_AFTER = 3

        @Volatile private var instance: SpeechSettings? = null

        fun get(context: Context): SpeechSettings = instance ?: synchronized(this) {
            instance ?: SpeechSettings(
                File(context.applicationContext.filesDir, "settings/speech.json"),
                KeystoreKeyCipher("mika-speech"),
            ).also { instance = it }
        }

        private fun withFunAsr(s: Stored, url: String, language: AsrLanguage) =
            s.copy(choice = FUNASR, funAsrUrl = url, funAsrLanguage = language, lastLive = FUNASR)

        private fun withBailian(s: Stored, c: SpeechChoice.Bailian): Stored {
            val old = s.bailian[c.region] ?: StoredBailian()
            val entry = old.copy(model = c.model, workspace = c.workspace, language = c.language)
            return s.copy(choice = BAILIAN, bailian = s.bailian + (c.region to entry),
                bailianRegion = c.region, lastLive = c.region.name)
        }

        private fun liveOf(s: Stored, which: String): SpeechChoice? =
            if (which == FUNASR) s.funAsrUrl?.let { SpeechChoice.FunAsr(it, s.funAsrLanguage) }
            else BailianRegion.entries.firstOrNull { it.name == which }?.let { region ->
                s.bailian[region]?.let { SpeechChoice.Bailian(it.model, region, it.workspace, it.language) }
            }

        private fun choiceOf(s: Stored): SpeechChoice = when (s.choice) {
            OFF -> SpeechChoice.Off
            SYSTEM -> SpeechChoice.System
            DOUBAO -> SpeechChoice.Doubao(s.doubaoResource)
            FUNASR -> liveOf(s, FUNASR)
            BAILIAN -> s.bailianRegion?.let { liveOf(s, it.name) }
            PROVIDER -> if (s.providerId != null && s.providerModel != null)
                SpeechChoice.Provider(s.providerId, s.providerModel) else null
            else -> null
        } ?: SpeechChoice.Auto
    }
}
