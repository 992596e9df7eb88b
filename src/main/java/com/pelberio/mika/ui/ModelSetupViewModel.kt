/*
 * Drives the model pages over ProviderStore. It mirrors the store's providers and roles into one
 * ModelSetupUi, together with the work it runs itself: listing a provider's models, testing a
 * model with a one-line call before a manual pick or on retest, the ChatGPT sign-in (through the
 * app's ChatGptSignIns) and the speech pick, where a provider's speech model is first tried on
 * half a second of silence. Everything runs in the caller's scope; failures become ListState
 * messages or, for speech, a note per provider in speechProbe.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ChatGptSignIns
import com.pelberio.mika.settings.OpenAiChatModel
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.voice.PcmRecorder
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.voice.SpeechOptions
import com.pelberio.mika.voice.SpeechSettings
import com.pelberio.mika.voice.SystemCapability
import com.pelberio.mika.voice.Transcriber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ModelSetupViewModel(
    private val store: ProviderStore,
    private val scope: CoroutineScope,
    private val speech: SpeechSettings? = null,
    private val capability: () -> SystemCapability = { SystemCapability(available = false, onDevice = false, responsive = false) },
    private val chatGpt: ChatGptSignIns? = null,
) {
    private val _state = MutableStateFlow(snapshot(ModelSetupUi()))
    val state: StateFlow<ModelSetupUi> = _state.asStateFlow()

    private val _speechProbe = MutableStateFlow<Map<String, String>>(emptyMap())
    /** Provider id to the failure of its last speech model test. */
    val speechProbe: StateFlow<Map<String, String>> = _speechProbe.asStateFlow()

    // Set while a sign-in started here waits, so a result left from an earlier visit is not taken.
    @Volatile private var awaitingChatGpt = false
    private var chatGptEmail: String? = null

    init {
        scope.launch { combine(store.providers, store.roles) { _, _ -> }.collect { _state.update(::snapshot) } }
        speech?.let { s -> scope.launch { s.choice.collect { c -> _state.update { it.copy(speech = c) } } } }
        chatGpt?.let { g -> scope.launch { g.state.collect(::onChatGpt) } }
    }

    // ── Providers ────────────────────────────────────────────────────────────────

    /** Lists every provider that has never listed its models (ChatGPT has no listing). */
    fun ensureListed() {
        for (p in store.providers.value) {
            if (p.models == null && p.kind != ProviderConfig.Kind.ChatGpt) listModels(p)
        }
    }

    fun listModels(p: Provider) {
        if (_state.value.listing[p.id] == ListState.Running) return
        setListing(p.id, ListState.Running)
        scope.launch {
            val result = runCatching { store.listModels(p.id) }
            setListing(p.id, result.exceptionOrNull()?.let { ListState.Failed(messageOf(it)) } ?: ListState.Idle)
        }
    }

    /** Activates a provider with its key and lists its models; returns its id. */
    fun add(name: String, kind: ProviderConfig.Kind, baseUrl: String, key: String): String {
        val id = store.add(name, kind, baseUrl, key)
        store.providers.value.firstOrNull { it.id == id }?.let(::listModels)
        return id
    }

    fun remove(p: Provider) = store.remove(p.id)

    fun changeKey(p: Provider, key: String) {
        store.setKey(p.id, key)
        listModels(p)
    }

    /** False when the budget could not be stored. */
    fun setDailyBudget(p: Provider, tokens: Long?): Boolean = runCatching { store.setDailyBudget(p.id, tokens) }.isSuccess

    // ── Roles ────────────────────────────────────────────────────────────────────

    /** Assigns a listed model; an untested provider is tested with it in the background. */
    fun use(role: ModelRole, p: Provider, model: String) {
        store.use(role, p.id, model)
        if (!p.tested) scope.launch { if (probe(p, model) == null) store.setTested(p.id, true) }
    }

    fun setRole(role: ModelRole, choice: RoleChoice) = store.setRole(role, choice)

    fun setVision(p: Provider, model: String, sees: Boolean) = store.setVision(p.id, model, sees)

    /** A typed model name is tested first and assigned only when the call succeeds. */
    fun manualPick(role: ModelRole, p: Provider, model: String) {
        if (_state.value.manualPick[p.id] == ListState.Running) return
        _state.update { it.copy(manualPick = it.manualPick + (p.id to ListState.Running)) }
        scope.launch {
            val failure = probe(p, model)
            if (failure == null) {
                store.use(role, p.id, model)
                store.setTested(p.id, true)
            }
            _state.update {
                it.copy(
                    manualPick = it.manualPick + (p.id to (failure?.let(ListState::Failed) ?: ListState.Idle)),
                    verified = if (failure == null) it.verified + "${p.id}/$model" else it.verified,
                )
            }
        }
    }

    /** Tests every unverified model of [p] again. */
    fun retest(p: Provider) {
        val models = _state.value.unverified(p)
        if (models.isEmpty() || _state.value.retest[p.id] == ListState.Running) return
        _state.update { it.copy(retest = it.retest + (p.id to ListState.Running)) }
        scope.launch {
            var failure: String? = null
            val ok = mutableSetOf<String>()
            for (m in models) {
                val f = probe(p, m)
                if (f == null) ok += "${p.id}/$m" else failure = failure ?: "$m: $f"
            }
            if (ok.isNotEmpty()) store.setTested(p.id, true)
            _state.update {
                it.copy(
                    retest = it.retest + (p.id to (failure?.let(ListState::Failed) ?: ListState.Idle)),
                    verified = it.verified + ok,
                )
            }
        }
    }

    // ── Accounts ─────────────────────────────────────────────────────────────────

    /** Starts the ChatGPT sign-in and returns the address to open, or null without sign-ins. */
    fun signInChatGpt(): String? {
        val signIns = chatGpt ?: return null
        awaitingChatGpt = true
        _state.update { it.copy(chatGptRevokeUnconfirmed = false) }
        return signIns.begin()
    }

    /**
     * Signs out of an account-connected provider. ChatGPT keeps its entry with the token blanked,
     * so the page can offer to sign in again; the token is only forgotten here, never revoked at
     * OpenAI, which the page then says. Other accounts are removed with their key.
     */
    fun signOut(p: Provider) {
        if (p.kind != ProviderConfig.Kind.ChatGpt) {
            store.remove(p.id)
            return
        }
        chatGpt?.cancel()
        chatGptEmail = null
        store.setKey(p.id, "")
        _state.update { snapshot(it).copy(chatGptRevokeUnconfirmed = true) }
    }

    private fun onChatGpt(s: ChatGptSignIns.State) {
        val sign = when (s) {
            ChatGptSignIns.State.Idle -> ListState.Idle
            is ChatGptSignIns.State.Waiting -> ListState.Running
            is ChatGptSignIns.State.Failed -> if (awaitingChatGpt) ListState.Failed(s.message) else ListState.Idle
            is ChatGptSignIns.State.SignedIn -> {
                if (awaitingChatGpt) {
                    awaitingChatGpt = false
                    chatGptEmail = s.email
                    val existing = store.providers.value.firstOrNull { it.kind == ProviderConfig.Kind.ChatGpt }
                    if (existing != null) {
                        store.setKey(existing.id, s.accessToken)
                    } else {
                        val preset = com.pelberio.mika.settings.ProviderPresets.all.first { it.kind == ProviderConfig.Kind.ChatGpt }
                        store.add(preset.name, preset.kind, preset.baseUrl, s.accessToken, signIn = SignInKind.ChatGpt.id)
                    }
                }
                ListState.Idle
            }
        }
        _state.update { snapshot(it).copy(chatGptSignIn = sign) }
    }

    // ── Speech ───────────────────────────────────────────────────────────────────

    fun pickSpeech(choice: SpeechChoice) {
        speech?.setChoice(choice)
        _state.update { it.copy(speech = choice) }
    }

    fun clearSpeechProbe() {
        _speechProbe.value = emptyMap()
    }

    /** Tries the model on half a second of silence; only a model that answers is picked. */
    fun pickSpeechModel(providerId: String, model: String, onDone: () -> Unit) {
        if (_state.value.speechTesting != null) return
        val p = store.providers.value.firstOrNull { it.id == providerId } ?: return
        _state.update { it.copy(speechTesting = providerId) }
        _speechProbe.update { it - providerId }
        scope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    Transcriber(ProviderStore.modelHttp, store.clientHeaders(p)).transcribe(
                        provider = p,
                        apiKey = store.providerKey(p.id),
                        model = model,
                        method = SpeechOptions.method(model),
                        wav = PcmRecorder.wav(ShortArray(PcmRecorder.SAMPLE_RATE / 2)),
                        languageTag = null,
                    )
                }
            }
            _state.update { it.copy(speechTesting = null) }
            result.fold(
                onSuccess = {
                    pickSpeech(SpeechChoice.Provider(providerId, model))
                    onDone()
                },
                onFailure = { e -> _speechProbe.update { it + (providerId to messageOf(e)) } },
            )
        }
    }

    // ── Internals ────────────────────────────────────────────────────────────────

    /** One short call to [model]; null when it answered, else what went wrong. */
    private suspend fun probe(p: Provider, model: String): String? = runCatching {
        val key = checkNotNull(store.providerKey(p.id)) { tr(R.string.models_no_key_saved) }
        withContext(Dispatchers.IO) {
            OpenAiChatModel(ProviderStore.modelHttp, p.baseUrl, key, model, Capabilities(), store.clientHeaders(p))
                .complete(PROBE_SYSTEM, listOf(Message(Role.User, listOf(Part.Text("OK")), Author.User)), emptyList())
        }
    }.exceptionOrNull()?.let(::messageOf)

    private fun setListing(id: String, state: ListState) = _state.update { it.copy(listing = it.listing + (id to state)) }

    private fun snapshot(ui: ModelSetupUi): ModelSetupUi {
        val providers = store.providers.value
        // A blank key is a signed-out account.
        val masks = providers.mapNotNull { p -> store.providerKey(p.id)?.takeIf { it.isNotBlank() }?.let { p.id to mask(it) } }.toMap()
        fun account(match: (Provider) -> Boolean, email: String? = null) = providers.firstOrNull(match)?.let {
            ModelSetupUi.Account(signedIn = it.id in masks, email = email, label = masks[it.id])
        }
        return ui.copy(
            providers = providers,
            roles = store.roles.value,
            configs = ModelRole.entries.mapNotNull { r -> store.configFor(r)?.let { r to it } }.toMap(),
            masks = masks,
            chatGptAccount = account({ it.kind == ProviderConfig.Kind.ChatGpt }, chatGptEmail),
            xaiAccount = account({ it.kind == ProviderConfig.Kind.Xai }),
            openRouterAccount = account({ it.signIn == SignInKind.OpenRouter.id || it.kind == ProviderConfig.Kind.OpenRouter }),
            speech = speech?.choice?.value ?: ui.speech,
            systemSpeech = capability(),
        )
    }

    private companion object {
        const val PROBE_SYSTEM = "Reply with OK."

        fun mask(key: String): String = "••••" + key.takeLast(4)

        fun messageOf(e: Throwable): String = e.message ?: e::class.simpleName.orEmpty()
    }
}
