/*
 * The state the model pages draw from. ListState is the progress of one piece of work (a model
 * listing, a manual pick, a retest, a sign-in). ModelSetupUi snapshots the providers, role choices
 * and the configs serving each role, the masked keys, the work in progress per provider, the
 * account sign-ins and the speech choice, and answers the questions the pages ask of them: the
 * options a provider offers, which roles a model serves, whether a provider is untested.
 * SignInKind names the account sign-ins, and signInState reads one of them.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.settings.RoleChoices
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.voice.SystemCapability

sealed interface ListState {
    data object Idle : ListState
    data object Running : ListState
    data class Failed(val message: String) : ListState
}

/** The account sign-ins a provider can be connected through. */
enum class SignInKind(val id: String) {
    OpenRouter("openrouter"),
    Xai("xai"),
    ChatGpt("chatgpt"),
}

data class ModelSetupUi(
    val providers: List<Provider> = emptyList(),
    val roles: RoleChoices = RoleChoices(),
    /** The config serving each role right now; a role without one is absent. */
    val configs: Map<ModelRole, ProviderConfig> = emptyMap(),
    /** Provider id to its masked key, for the providers that have one stored. */
    val masks: Map<String, String> = emptyMap(),
    val listing: Map<String, ListState> = emptyMap(),
    val manualPick: Map<String, ListState> = emptyMap(),
    val retest: Map<String, ListState> = emptyMap(),
    /** "providerId/model" of the models a test call succeeded with during this visit. */
    val verified: Set<String> = emptySet(),
    val chatGptAccount: Account? = null,
    val xaiAccount: Account? = null,
    val openRouterAccount: Account? = null,
    val chatGptSignIn: ListState = ListState.Idle,
    val chatGptRevokeUnconfirmed: Boolean = false,
    val speech: SpeechChoice = SpeechChoice.Auto,
    val systemSpeech: SystemCapability = SystemCapability(available = false, responsive = false, onDevice = false),
    /** The provider whose speech model is being tested, or null. */
    val speechTesting: String? = null,
) {
    /** A connected account: whether it is signed in, and its email or label when known. */
    data class Account(val signedIn: Boolean, val email: String? = null, val label: String? = null)

    val keyed: Set<String> get() = masks.keys

    fun configFor(role: ModelRole): ProviderConfig? = configs[role]

    fun secretMask(p: Provider): String = masks[p.id] ?: ModelsCopy.KEY_NONE

    /** The provider's listed models, plus any model a role uses there that the list lacks. */
    fun options(p: Provider): List<ModelOption> {
        val listed = p.models.orEmpty()
        val extra = ModelRole.entries.mapNotNull { modelAt(it, p.id) }.distinct()
            .filter { id -> listed.none { it.id == id } }
            .map { ModelOption(it) }
        return listed + extra
    }

    /** The options with the models in use first, then by id. */
    fun sortedOptions(p: Provider): List<ModelOption> =
        options(p).sortedWith(compareBy({ rolesOf(p.id, it.id).isEmpty() }, { it.id }))

    /** Whether [role] is set to [model] at [providerId] itself (not by following Main). */
    fun picked(role: ModelRole, providerId: String, model: String): Boolean = modelAt(role, providerId) == model

    fun rolesOf(providerId: String, model: String): List<ModelRole> =
        ModelRole.entries.filter { picked(it, providerId, model) }

    /** The roles set to some model of [p]. */
    fun rolesOf(p: Provider): List<ModelRole> = ModelRole.entries.filter { modelAt(it, p.id) != null }

    /** The role's own choice: Main is always a model (or unset), the others may be fixed. */
    fun choiceOf(role: ModelRole): RoleChoice? = when (role) {
        ModelRole.Main -> roles.main?.let { RoleChoice.Model(it.substringBefore('/'), it.substringAfter('/')) }
        ModelRole.Vision -> roles.vision
        ModelRole.Light -> roles.light
    }

    fun untested(p: Provider): Boolean = !p.tested

    /** Models a role uses at [p] that the provider does not list and no test call confirmed yet. */
    fun unverified(p: Provider): List<String> {
        val models = p.models ?: return emptyList()
        return ModelRole.entries.mapNotNull { modelAt(it, p.id) }.distinct()
            .filter { id -> models.none { it.id == id } && "${p.id}/$id" !in verified }
    }

    private fun modelAt(role: ModelRole, providerId: String): String? =
        (choiceOf(role) as? RoleChoice.Model)?.takeIf { it.providerId == providerId }?.model
}

/** The account of [kind], whether its sign-in is running, and the failure to show, if any. */
fun signInState(ui: ModelSetupUi, kind: SignInKind): Triple<ModelSetupUi.Account?, Boolean, String?> {
    val account = when (kind) {
        SignInKind.OpenRouter -> ui.openRouterAccount
        SignInKind.Xai -> ui.xaiAccount
        SignInKind.ChatGpt -> ui.chatGptAccount
    }
    // Only ChatGPT signs in inside the app; the others connect through a key from their site.
    val state = if (kind == SignInKind.ChatGpt) ui.chatGptSignIn else ListState.Idle
    return Triple(account, state == ListState.Running, (state as? ListState.Failed)?.message)
}
