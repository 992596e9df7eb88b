/*
 * Keeps the call-answering settings in SharedPreferences and publishes them as a StateFlow, with
 * the credentials stored encrypted by a KeyCipher. The constructor loads the stored values once
 * through read(). save(), authorizeBackgroundStandby() and saveCredentials() validate their input,
 * commit synchronously and only then replace the flow's value, all under the instance lock, so
 * read-modify-write steps on the state never interleave. Auto-answer and background standby are
 * derived flags: they hold only while calls are enabled, audio is verified for the current build
 * fingerprint and auto-answer stays on. credentialsRevision changes whenever credentials are
 * stored or cleared, so observers can fetch them again through credentials().
 */
package com.pelberio.mika.calls

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import com.pelberio.mika.settings.KeyCipher
import com.pelberio.mika.settings.KeystoreKeyCipher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class CallSettings(
    private val prefs: SharedPreferences,
    private val cipher: KeyCipher = KeystoreKeyCipher(ALIAS),
) {
    /**
     * read() runs during construction and calls credentials(), which uses prefs and cipher; both
     * are constructor properties and are set before this initializer runs.
     */
    private val mutable = MutableStateFlow(read())
    val state: StateFlow<CallConfig> = mutable.asStateFlow()
    /**
     * Bumped by saveCredentials on every stored or cleared credential set; it starts at 0 for each
     * instance and is not persisted.
     */
    internal val credentialsRevision = MutableStateFlow(0L)

    @Synchronized
    fun save(config: CallConfig): CallConfig {
        // previous supplies the fields that save cannot grant: credentialsConfigured is copied as
        // is, and backgroundStandbyAuthorized can only be kept or dropped.
        val previous = mutable.value
        config.defaultOutgoingSimId?.let {
            require(CallPolicy.isRememberedSimId(it)) { "保存的拨号 SIM 无效，请重新选择" }
        }
        require(config.allowedIncomingNumbers.size <= 100) { "最多可设置 100 个来电号码" }
        // Each entry is normalized by CallPolicy.incomingNumber, and a single invalid entry
        // rejects the whole save. Entries with the same match key collapse to the first one. The
        // size check runs before duplicates are removed, so 101 entries are rejected even if some
        // of them repeat.
        val allowedIncoming = config.allowedIncomingNumbers.map {
            CallPolicy.incomingNumber(it) ?: throw IllegalArgumentException("自动接听名单中包含无效号码")
        }.distinctBy(CallPolicy::incomingMatchKey).toSet()
        require(config.bypassIncomingNumbers.size <= 100) { "最多可设置 100 个本人接听号码" }
        val bypassIncoming = config.bypassIncomingNumbers.map {
            CallPolicy.incomingNumber(it) ?: throw IllegalArgumentException("本人接听名单中包含无效号码")
        }.distinctBy(CallPolicy::incomingMatchKey).toSet()
        require(config.greeting.length <= 180) { "开场白过长" }
        require(config.systemPrompt.length <= 1200) { "通话说明过长" }
        // A blank speaker falls back to the default CallConfig speaker. Any other value must be at
        // most 100 ASCII letters, digits, underscores or hyphens.
        val speaker = config.speaker.trim().ifBlank { CallConfig().speaker }
        require(
            speaker.length <= 100 &&
                speaker.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in "_-" },
        ) { "无效的火山音色编号" }
        // Changing audioMode discards verification even when the caller passes audioVerified =
        // true, so the new mode must be verified again.
        val verified = config.audioVerified && config.audioMode == previous.audioMode
        // A pause time at or before now becomes null. It is stored as 0L, which read() also maps
        // back to null.
        val pausedUntil = config.autoAnswerPausedUntilMs?.takeIf { it > System.currentTimeMillis() }
        val autoAnswer = config.enabled && verified && config.autoAnswer
        // Standby can survive a save but never be granted by one. Example: if it was authorized
        // and the caller turns autoAnswer off, it becomes false. A later save with autoAnswer on
        // keeps it false until authorizeBackgroundStandby runs again.
        val backgroundAuthorized =
            previous.backgroundStandbyAuthorized &&
                config.enabled &&
                verified &&
                config.autoAnswer
        // Out-of-range values are clamped rather than rejected: a delay of 1 becomes 3 and a
        // maxCallSeconds of 900 becomes 600. The greeting and prompt lengths are checked before
        // trimming.
        val autoAnswerDelaySeconds = config.autoAnswerDelaySeconds.coerceIn(3, 15)
        val maxSeconds = config.maxCallSeconds.coerceIn(15, 600)
        val greeting = config.greeting.trim()
        val prompt = config.systemPrompt.trim()
        val toSave = config.copy(
            autoAnswer = autoAnswer,
            allowedIncomingNumbers = allowedIncoming,
            maxCallSeconds = maxSeconds,
            audioVerified = verified,
            credentialsConfigured = previous.credentialsConfigured,
            greeting = greeting,
            systemPrompt = prompt,
            speaker = speaker,
            autoAnswerDelaySeconds = autoAnswerDelaySeconds,
            bypassIncomingNumbers = bypassIncoming,
            autoAnswerPausedUntilMs = pausedUntil,
            backgroundStandbyAuthorized = backgroundAuthorized,
        )
        // commit() writes synchronously and returns whether the write succeeded. The published
        // state changes only after this result is known.
        val committed = prefs.edit()
            .putBoolean(KEY_ENABLED, toSave.enabled)
            .putBoolean(KEY_AUTO_ANSWER, toSave.autoAnswer)
            .putBoolean(BACKGROUND_AUTHORIZED, toSave.backgroundStandbyAuthorized)
            .putInt(KEY_AUTO_ANSWER_DELAY, toSave.autoAnswerDelaySeconds)
            .putString(KEY_DEFAULT_OUTGOING_SIM, toSave.defaultOutgoingSimId)
            .putBoolean(KEY_ALLOW_ALL, toSave.allowAllIncoming)
            .putStringSet(KEY_ALLOWLIST, allowedIncoming)
            .putStringSet(KEY_BYPASS_INCOMING, bypassIncoming)
            .putLong(KEY_AUTO_ANSWER_PAUSED_UNTIL, toSave.autoAnswerPausedUntilMs ?: 0L)
            .putInt(KEY_MAX_SECONDS, toSave.maxCallSeconds)
            .putString(KEY_AUDIO_MODE, toSave.audioMode.name)
            .putString(KEY_AUDIO_VERIFIED_BUILD, if (toSave.audioVerified) Build.FINGERPRINT else null)
            .putString(KEY_GREETING, toSave.greeting)
            .putString(KEY_PROMPT, toSave.systemPrompt)
            .putString(KEY_SPEAKER, toSave.speaker)
            .putString(KEY_ENDPOINT, toSave.realtimeEndpoint)
            .commit()
        if (committed) {
            mutable.value = toSave
        } else {
            // On a failed commit the published state stays at previous, except that enabled can
            // only drop and auto-answer and standby are switched off. The exception follows.
            mutable.value = previous.copy(
                enabled = toSave.enabled && previous.enabled,
                autoAnswer = false,
                backgroundStandbyAuthorized = false,
            )
            throw IllegalStateException("无法保存电话设置")
        }
        // The returned config is the normalized one and can differ from the input, with values
        // trimmed, clamped, deduplicated or switched off.
        return toSave
    }

    @Synchronized
    internal fun authorizeBackgroundStandby(): Boolean {
        val current = mutable.value
        // All four conditions must hold. If any fails, the method returns false and writes
        // nothing.
        if (!current.enabled || !current.autoAnswer || !current.audioVerified || !current.credentialsConfigured) {
            return false
        }
        if (current.backgroundStandbyAuthorized) return true
        // Only the standby flag is written. If the commit fails, the state is left unchanged and
        // the method returns false.
        if (!prefs.edit().putBoolean(BACKGROUND_AUTHORIZED, true).commit()) return false
        mutable.value = current.copy(backgroundStandbyAuthorized = true)
        return true
    }

    @Synchronized
    fun saveCredentials(
        appId: String,
        accessKey: String,
        apiKey: String,
    ) {
        // Index order is 0 appId, 1 accessKey, 2 apiKey. Each trimmed value must be at most 1024
        // printable ASCII characters with no spaces (codes 33..126).
        val trimmed = listOf(appId, accessKey, apiKey).map(String::trim)
        require(trimmed.all { it.length <= 1024 && it.all { char -> char.code in 33..126 } }) {
            "火山凭据格式无效"
        }
        // Three shapes are accepted: all three empty (clear), only the API key, or appId and
        // accessKey together without an API key. For example, an API key combined with an appId is
        // rejected.
        val clear = trimmed.all(String::isEmpty)
        val newApiSet = trimmed[2].isNotEmpty() && trimmed[0].isEmpty() && trimmed[1].isEmpty()
        val legacySet = trimmed[2].isEmpty() && trimmed[0].isNotEmpty() && trimmed[1].isNotEmpty()
        require(clear || newApiSet || legacySet) { "请仅填写 API Key，或同时填写旧版 App ID 和 Access Key" }
        val editor = prefs.edit()
        if (clear) {
            // Clearing also turns off auto-answer and background standby in the stored
            // preferences.
            editor.remove(CREDENTIALS).putBoolean(KEY_AUTO_ANSWER, false)
                .putBoolean(BACKGROUND_AUTHORIZED, false)
        } else {
            // Stored as API key, app id and access key separated by newlines.
            val plaintext = (trimmed[2] + "\n" + trimmed[0] + "\n" + trimmed[1]).toByteArray(Charsets.UTF_8)
            // The plaintext buffer is zeroed in finally whether encryption succeeds or throws. Any
            // cipher error is rethrown as IllegalStateException before anything is committed.
            try {
                val encrypted = runCatching { cipher.encrypt(plaintext) }
                    .getOrElse { throw IllegalStateException("无法加密火山凭据") }
                editor.putString(CREDENTIALS, Base64.encodeToString(encrypted, Base64.NO_WRAP))
            } finally {
                plaintext.fill(0)
            }
        }
        val committed = editor.commit()
        // When clearing, the in-memory state is cleared even if the commit fails, so auto-answer
        // is off for this process before the exception below is thrown.
        if (committed || clear) {
            mutable.update {
                it.copy(
                    autoAnswer = if (clear) false else it.autoAnswer,
                    credentialsConfigured = !clear,
                    backgroundStandbyAuthorized = !clear && it.backgroundStandbyAuthorized,
                )
            }
            credentialsRevision.update { it + 1 }
        }
        if (!committed) throw IllegalStateException("无法保存火山凭据")
    }

    @Synchronized
    internal fun credentials(): VolcRealtimeCredentials? {
        // Any failure in decoding or decrypting yields null. The `return null` statements inside
        // the lambda return from credentials() itself. The fields come in the order apiKey, appId,
        // accessKey, as written by saveCredentials.
        return runCatching {
            val encoded = prefs.getString(CREDENTIALS, null) ?: return null
            val encrypted = Base64.decode(encoded, Base64.NO_WRAP)
            val plaintext = cipher.decrypt(encrypted)
            try {
                val fields = String(plaintext, Charsets.UTF_8).split('\n')
                if (fields.size != 3) return null
                // Only credentials whose valid property is true are returned; otherwise the result
                // is null.
                VolcRealtimeCredentials(fields[0], fields[1], fields[2]).takeIf { it.valid }
            } finally {
                plaintext.fill(0)
            }
        }.getOrNull()
    }

    /**
     * Any exception makes the whole config fall back to defaults, for example an unknown mode name
     * passed to valueOf or a stored value of the wrong type. Stored values are normalized and
     * clamped again here, but lists are cut to 100 entries instead of being rejected.
     */
    private fun read(): CallConfig = runCatching {
        val defaults = CallConfig()
        val enabled = prefs.getBoolean(KEY_ENABLED, false)
        val verifiedBuild = prefs.getString(KEY_AUDIO_VERIFIED_BUILD, null)
        // A missing fingerprint, or one from another build, leaves the audio unverified.
        // Auto-answer and standby then both read as off.
        val verified = verifiedBuild != null && verifiedBuild == Build.FINGERPRINT
        val mode = prefs.getString(KEY_AUDIO_MODE, null)?.let(CallAudioMode::valueOf) ?: defaults.audioMode
        CallConfig(
            enabled = enabled,
            autoAnswer = enabled && verified && prefs.getBoolean(KEY_AUTO_ANSWER, false),
            autoAnswerDelaySeconds = prefs.getInt(
                KEY_AUTO_ANSWER_DELAY,
                defaults.autoAnswerDelaySeconds,
            ).coerceIn(3, 15),
            defaultOutgoingSimId = prefs.getString(KEY_DEFAULT_OUTGOING_SIM, null),
            allowAllIncoming = prefs.getBoolean(KEY_ALLOW_ALL, false),
            allowedIncomingNumbers = prefs.getStringSet(KEY_ALLOWLIST, emptySet())
                .orEmpty()
                .mapNotNull(CallPolicy::incomingNumber)
                .distinctBy(CallPolicy::incomingMatchKey)
                .take(100)
                .toSet(),
            bypassIncomingNumbers = prefs.getStringSet(KEY_BYPASS_INCOMING, emptySet())
                .orEmpty()
                .mapNotNull(CallPolicy::incomingNumber)
                .distinctBy(CallPolicy::incomingMatchKey)
                .take(100)
                .toSet(),
            autoAnswerPausedUntilMs = prefs.getLong(
                KEY_AUTO_ANSWER_PAUSED_UNTIL,
                0L,
            ).takeIf { it > System.currentTimeMillis() },
            backgroundStandbyAuthorized =
                enabled &&
                    verified &&
                    prefs.getBoolean(KEY_AUTO_ANSWER, false) &&
                    prefs.getBoolean(BACKGROUND_AUTHORIZED, false),
            maxCallSeconds = prefs.getInt(KEY_MAX_SECONDS, 120).coerceIn(15, 600),
            audioMode = mode,
            audioVerified = verified,
            credentialsConfigured = credentials() != null,
            greeting =
                CallPolicy.migrateDefaultGreeting(prefs.getString(KEY_GREETING, defaults.greeting).orEmpty())
                    .take(180),
            systemPrompt = prefs.getString(KEY_PROMPT, "").orEmpty().take(1_200),
            speaker = prefs.getString(KEY_SPEAKER, defaults.speaker).orEmpty().take(100),
            realtimeEndpoint = prefs.getString(KEY_ENDPOINT, null) ?: defaults.realtimeEndpoint,
        )
    }.getOrElse { CallConfig() }

    companion object {
        private const val ALIAS = "mika-volc-realtime-calls"
        private const val CREDENTIALS = "volc_credentials_v1"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_AUTO_ANSWER = "auto_answer"
        /**
         * This is the only preference key visible outside the class.
         */
        const val BACKGROUND_AUTHORIZED = "background_standby_authorized"
        private const val KEY_AUTO_ANSWER_DELAY = "auto_answer_delay_seconds"
        private const val KEY_DEFAULT_OUTGOING_SIM = "default_outgoing_sim_id"
        private const val KEY_ALLOW_ALL = "allow_all"
        private const val KEY_ALLOWLIST = "allowlist"
        private const val KEY_BYPASS_INCOMING = "bypass_incoming"
        private const val KEY_AUTO_ANSWER_PAUSED_UNTIL = "auto_answer_paused_until_ms"
        private const val KEY_MAX_SECONDS = "max_seconds"
        private const val KEY_AUDIO_MODE = "audio_mode"
        private const val KEY_AUDIO_VERIFIED_BUILD = "audio_verified_build"
        private const val KEY_GREETING = "greeting"
        private const val KEY_PROMPT = "prompt"
        private const val KEY_SPEAKER = "speaker"
        private const val KEY_ENDPOINT = "realtime_endpoint"

        /**
         * Opens the private "mika_call_settings" preferences file with the default Keystore-backed
         * cipher.
         */
        fun create(context: Context): CallSettings = CallSettings(
            context.getSharedPreferences("mika_call_settings", Context.MODE_PRIVATE),
        )
    }
}
