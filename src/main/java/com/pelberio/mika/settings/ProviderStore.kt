/*
 * The activated model providers and the role assignments, kept in settings/providers.json with
 * every API key or sign-in token encrypted by the keystore. providers, roles and configs are
 * published as StateFlows for the screens; modelFor builds a metered ChatModel for a role, with
 * Vision and Light following Main unless set otherwise. The process has one store, reached
 * through the application (Owner) by get(context); create builds it there.
 */
package com.pelberio.mika.settings

import android.content.Context
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.model.ModelSession
import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.core.usage.UsageLedger
import com.pelberio.mika.core.usage.UsageSink
import com.pelberio.mika.core.usage.UsageSource
import com.pelberio.mika.core.usage.metered
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

class ProviderStore private constructor(
    private val file: File,
    private val cipher: KeyCipher,
    private val usage: UsageSink,
    private val userAgent: String,
    private val onChange: () -> Unit,
) {
    /** The application holds the one store of the process. */
    interface Owner {
        val providers: ProviderStore
    }

    @Serializable
    private data class StoredModel(
        val id: String,
        val vision: Boolean = false,
        val contextTokens: Int = 32_000,
        val groundingVerified: Boolean = false,
        val visionByUser: Boolean? = null,
    )

    @Serializable
    private data class StoredProvider(
        val id: String,
        val name: String,
        val kind: ProviderConfig.Kind,
        val baseUrl: String,
        val signIn: String? = null,
        val models: List<StoredModel>? = null,
        val tested: Boolean = false,
        val dailyTokenBudget: Long? = null,
        val keyEncrypted: String? = null,
    )

    @Serializable
    private data class Stored(
        val providers: List<StoredProvider> = emptyList(),
        val roles: RoleChoices = RoleChoices(),
    )

    private var stored: Stored = JsonFiles.read(file, Stored.serializer()) ?: Stored()

    private val _providers = MutableStateFlow(stored.providers.map(::provider))
    val providers: StateFlow<List<Provider>> = _providers.asStateFlow()

    private val _roles = MutableStateFlow(stored.roles)
    val roles: StateFlow<RoleChoices> = _roles.asStateFlow()

    private val _configs = MutableStateFlow(configsOf(stored))
    /** One config per provider model assigned to a role, Main first. */
    val configs: StateFlow<List<ProviderConfig>> = _configs.asStateFlow()

    // ── Reading ──────────────────────────────────────────────────────────────────

    /** The config serving [role]: Vision and Light follow Main unless set to their own model. */
    fun configFor(role: ModelRole): ProviderConfig? {
        val s = stored
        val main = s.roles.main?.let { id -> configOf(s, id.substringBefore('/'), id.substringAfter('/')) }
        val choice = when (role) {
            ModelRole.Main -> return main
            ModelRole.Vision -> s.roles.vision
            ModelRole.Light -> s.roles.light
        }
        return when (choice) {
            RoleChoice.SameAsMain -> main
            RoleChoice.Off -> null
            is RoleChoice.Model -> configOf(s, choice.providerId, choice.model)
        }
    }

    /** A metered model for [role], or null while the role has no usable model. */
    fun modelFor(role: ModelRole, session: ModelSession? = null): ChatModel? {
        val config = configFor(role) ?: return null
        val key = providerKey(config.providerId) ?: return null
        val provider = _providers.value.firstOrNull { it.id == config.providerId } ?: return null
        val headers = clientHeaders(provider) + (session?.let { mapOf("X-Session-Id" to it.id) } ?: emptyMap())
        return OpenAiChatModel(modelHttp, config.baseUrl, key, config.model, config.capabilities, headers)
            .metered(UsageSource(config.providerId, config.model), usage) { checkDailyBudget(config.providerId) }
    }

    /** Refuses a call once the provider's tokens recorded today reach its daily budget. */
    private fun checkDailyBudget(providerId: String) {
        val budget = stored.providers.firstOrNull { it.id == providerId }?.dailyTokenBudget ?: return
        val today = java.time.LocalDate.now().toString()
        val used = (usage as? UsageLedger)?.entries().orEmpty()
            .filter { it.day == today && it.providerId == providerId }.sumOf { it.inputTokens + it.outputTokens }
        if (used >= budget) throw ModelError.DailyBudgetExceeded(budget)
    }

    /** The decrypted key or sign-in token of [providerId], or null when none is stored. */
    fun providerKey(providerId: String): String? {
        val encoded = stored.providers.firstOrNull { it.id == providerId }?.keyEncrypted ?: return null
        return runCatching { cipher.decrypt(Base64.getDecoder().decode(encoded)).toString(Charsets.UTF_8) }.getOrNull()
    }

    /** Headers every request to [provider] carries besides the key. */
    fun clientHeaders(provider: Provider): Map<String, String> = buildMap {
        put("User-Agent", userAgent)
        // OpenRouter attributes traffic to the app through these two headers.
        if (provider.kind == ProviderConfig.Kind.OpenRouter) {
            put("HTTP-Referer", "https://mika.pelberio.com")
            put("X-Title", "Mika")
        }
    }

    /** The name of the main model's provider while no test call has succeeded on it, else null. */
    fun untestedMainProvider(): String? {
        val id = stored.roles.main?.substringBefore('/') ?: return null
        return stored.providers.firstOrNull { it.id == id && !it.tested }?.name
    }

    // ── Changing ─────────────────────────────────────────────────────────────────

    /** Activates a provider with its key (or sign-in token) and returns its id. */
    fun add(name: String, kind: ProviderConfig.Kind, baseUrl: String, key: String, signIn: String? = null): String {
        val id = UUID.randomUUID().toString().take(8)
        update { it.copy(providers = it.providers + StoredProvider(id, name, kind, baseUrl.trim(), signIn, keyEncrypted = encrypt(key))) }
        return id
    }

    /** Removes a provider; roles that used it fall back (Main to none, the others to Main). */
    fun remove(providerId: String) = update { s ->
        fun RoleChoice.without() = if (this is RoleChoice.Model && providerId == this.providerId) RoleChoice.SameAsMain else this
        s.copy(
            providers = s.providers.filterNot { it.id == providerId },
            roles = RoleChoices(
                main = s.roles.main?.takeUnless { it.substringBefore('/') == providerId },
                vision = s.roles.vision.without(),
                light = s.roles.light.without(),
            ),
        )
    }

    /** Replaces the key; the provider counts as untested until a call succeeds again. */
    fun setKey(providerId: String, key: String) =
        updateProvider(providerId) { it.copy(keyEncrypted = encrypt(key), tested = false) }

    fun setDailyBudget(providerId: String, tokens: Long?) = updateProvider(providerId) { it.copy(dailyTokenBudget = tokens) }

    fun setTested(providerId: String, tested: Boolean) = updateProvider(providerId) { it.copy(tested = tested) }

    /** Assigns [model] at [providerId] to [role]. */
    fun use(role: ModelRole, providerId: String, model: String) = update { s ->
        s.copy(roles = when (role) {
            ModelRole.Main -> s.roles.copy(main = "$providerId/$model")
            ModelRole.Vision -> s.roles.copy(vision = RoleChoice.Model(providerId, model))
            ModelRole.Light -> s.roles.copy(light = RoleChoice.Model(providerId, model))
        })
    }

    /** Sets Vision or Light to a fixed choice such as following Main or off. */
    fun setRole(role: ModelRole, choice: RoleChoice) = update { s ->
        s.copy(roles = when (role) {
            ModelRole.Main -> s.roles
            ModelRole.Vision -> s.roles.copy(vision = choice)
            ModelRole.Light -> s.roles.copy(light = choice)
        })
    }

    /** Records the user's answer to whether [model] sees images. */
    fun setVision(providerId: String, model: String, sees: Boolean) = updateModel(providerId, model) { it.copy(visionByUser = sees) }

    /** Records whether the model serving [role] was verified to point at screen coordinates. */
    suspend fun setGroundingVerified(role: ModelRole, verified: Boolean) = withContext(Dispatchers.IO) {
        val config = configFor(role) ?: return@withContext
        updateModel(config.providerId, config.model) { it.copy(groundingVerified = verified) }
    }

    /** Asks the provider for its model list and stores it; throws when the listing fails. */
    suspend fun listModels(providerId: String) = withContext(Dispatchers.IO) {
        val provider = _providers.value.first { it.id == providerId }
        val request = Request.Builder()
            .url(provider.baseUrl.trimEnd('/') + "/models")
            .header("Authorization", "Bearer ${providerKey(providerId).orEmpty()}")
            .apply { clientHeaders(provider).forEach { (k, v) -> header(k, v) } }
            .build()
        val ids = modelHttp.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            Json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject["data"]!!.jsonArray
                .map { it.jsonObject["id"]!!.jsonPrimitive.content }
        }
        updateProvider(providerId) { p ->
            val known = p.models.orEmpty().associateBy { it.id }
            p.copy(models = ids.sorted().map { id -> known[id] ?: StoredModel(id, vision = ModelOptions.guessVision(id)) })
        }
    }

    // ── Internals ────────────────────────────────────────────────────────────────

    private fun encrypt(key: String) = Base64.getEncoder().encodeToString(cipher.encrypt(key.trim().toByteArray()))

    private fun updateProvider(providerId: String, change: (StoredProvider) -> StoredProvider) =
        update { s -> s.copy(providers = s.providers.map { if (it.id == providerId) change(it) else it }) }

    /** Changes one model entry, adding it first when the provider never listed it. */
    private fun updateModel(providerId: String, model: String, change: (StoredModel) -> StoredModel) =
        updateProvider(providerId) { p ->
            val models = p.models.orEmpty()
            val entry = models.firstOrNull { it.id == model } ?: StoredModel(model, vision = ModelOptions.guessVision(model))
            p.copy(models = models.filterNot { it.id == model } + change(entry))
        }

    @Synchronized
    private fun update(change: (Stored) -> Stored) {
        val next = change(stored)
        JsonFiles.write(file, Stored.serializer(), next)
        stored = next
        _providers.value = next.providers.map(::provider)
        _roles.value = next.roles
        _configs.value = configsOf(next)
        onChange()
    }

    private fun provider(p: StoredProvider) = Provider(
        id = p.id, name = p.name, kind = p.kind, baseUrl = p.baseUrl, signIn = p.signIn,
        models = p.models?.map { m -> ModelOption(m.id, capabilitiesOf(m), m.visionByUser) },
        tested = p.tested, dailyTokenBudget = p.dailyTokenBudget,
    )

    private fun capabilitiesOf(m: StoredModel) =
        Capabilities(vision = m.visionByUser ?: m.vision, contextTokens = m.contextTokens, groundingVerified = m.groundingVerified)

    private fun configOf(s: Stored, providerId: String, model: String): ProviderConfig? {
        val p = s.providers.firstOrNull { it.id == providerId } ?: return null
        val m = p.models?.firstOrNull { it.id == model } ?: StoredModel(model, vision = ModelOptions.guessVision(model))
        return ProviderConfig("$providerId/$model", p.id, p.name, p.kind, p.baseUrl, model, capabilitiesOf(m))
    }

    private fun configsOf(s: Stored): List<ProviderConfig> {
        val refs = buildList {
            s.roles.main?.let { add(it.substringBefore('/') to it.substringAfter('/')) }
            for (choice in listOf(s.roles.vision, s.roles.light)) {
                if (choice is RoleChoice.Model) add(choice.providerId to choice.model)
            }
        }
        return refs.distinct().mapNotNull { (p, m) -> configOf(s, p, m) }
    }

    companion object {
        /** The HTTP client every model call uses; it follows the app-wide proxy. */
        val modelHttp: OkHttpClient by lazy {
            NetProxy.shared.client(
                OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(180, TimeUnit.SECONDS)
                    .callTimeout(240, TimeUnit.SECONDS)
            )
        }

        fun create(context: Context, usage: UsageSink, userAgent: String, onChange: () -> Unit = {}): ProviderStore =
            ProviderStore(
                File(context.filesDir, "settings/providers.json"),
                KeystoreKeyCipher("mika-providers"),
                usage, userAgent, onChange,
            )

        fun get(context: Context): ProviderStore = (context.applicationContext as Owner).providers
    }
}
