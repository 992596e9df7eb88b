/*
 * The words of the model pages: ModelsCopy for the Models screen, its role picker, provider detail,
 * all-models list and use-as sheet; ModelSetupCopy for the shared setup words (testing, failures,
 * cancel, add) and the example model names a manual entry suggests per provider kind.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import java.net.URI

object ModelsCopy {
    /** What a role card shows: the title line, the line below it and how both are styled. */
    data class RoleLine(
        val title: String,
        val subtitle: String = "",
        val unset: Boolean = false,
        val isModel: Boolean = false,
        val subtitleOk: Boolean = false,
    )

    const val TITLE = "Models"
    const val ROLES = "Roles"
    const val PROVIDERS = "Providers"
    const val ADD_PROVIDER = "Add provider"
    const val NOT_SET = "Not set"
    const val SAME_AS_MAIN = "Same as main model"
    const val OFF = "Off"
    const val SPEECH = "Speech recognition"
    const val USAGE = "Usage"
    const val DONE = "Done"
    const val PROVIDERS_EMPTY = "No provider yet. Add one to pick a model."
    const val SETUP_HINT = "Connect a provider, then pick the main model Mika works with."

    const val STATUS = "Status"
    const val CONNECTION = "Connection"
    const val CONNECTED = "Connected"
    const val LISTING = "Loading models…"
    const val LIST_FAILED = "Couldn't load models"
    const val KIND = "Type"
    const val BASE_URL = "Address"
    const val KEY_SAVED = "Saved"
    const val KEY_NONE = "None"
    const val CHANGE = "Change"
    const val CHANGE_KEY = "Change key"
    const val SAVE_KEY = "Save key"
    const val MODELS = "Models"
    const val MODELS_NOTE = "Tap a model to choose what it is used for."
    const val REFRESH = "Refresh"
    const val RETEST = "Test again"
    const val UNTESTED_NOTE = "No call has succeeded with this key yet. Pick a model to test it."
    const val NO_LIST_NOTE = "This provider lists no models. Enter a model name in a role's picker."
    const val NOT_LISTED = "Models have not been loaded yet."
    const val DELETE_CONFIRM = "Remove provider"
    const val MODEL_NAME = "Model"
    const val USE = "Use"
    const val IN_USE = "In use"
    const val SEES_IMAGES = "Sees images"
    const val FILTER_HINT = "Filter models"
    const val FILTER_NO_MATCH = "No model matches the filter."
    const val ALL_MODELS_NOTE = "Tap a model to use it for a role."
    const val NO_MATCH = "No model matches."
    const val PICK_FROM = "Pick from"
    const val PICKER_NOTE = "Only providers you added are listed here."
    const val ROLE_EMPTY = "Add a provider first."
    const val SET_MAIN = "Use as main model"
    const val SET_MAIN_NOTE = "Mika uses this account's first model for its work."
    const val SIGN_OUT_NOTE = "Removes the account and its models from Mika."
    const val SIGN_IN_RUNNING = "Waiting for sign-in…"
    const val XAI_403_NOTE = "If calls fail with 403, the account has no API credits left."

    const val CHATGPT_ACCOUNT = "Account"
    const val CHATGPT_MANAGE_USAGE = "Manage usage"
    const val CHATGPT_SIGN_OUT = "Sign out"
    const val CHATGPT_WAITING = "Waiting for the browser…"
    const val CHATGPT_CONTINUE = "Sign in with ChatGPT"
    const val CHATGPT_PLAN_NOTE = "Calls count against your ChatGPT plan's limits."
    const val CHATGPT_SIGNED_OUT_NOTE = "Sign in to use the models of your ChatGPT plan."
    const val CHATGPT_REVOKE_UNCONFIRMED = "Signed out on this phone; the session was not revoked at OpenAI."

    fun roleName(role: ModelRole): String = when (role) {
        ModelRole.Main -> "Main model"
        ModelRole.Vision -> "Vision model"
        ModelRole.Light -> "Light model"
    }

    /** One line on what the role does, under its name in the use-as sheet. */
    fun roleWhat(role: ModelRole): String = when (role) {
        ModelRole.Main -> "Plans and carries out tasks"
        ModelRole.Vision -> "Reads the screen and images"
        ModelRole.Light -> "Titles, summaries and small side jobs"
    }

    fun roleHint(role: ModelRole): String = when (role) {
        ModelRole.Main -> "The model that plans and carries out every task."
        ModelRole.Vision -> "Reads screenshots and images when the main model cannot see."
        ModelRole.Light -> "Does small side jobs such as titles and summaries, to save cost."
    }

    fun providerName(p: Provider): String = p.name.ifBlank { kindLabel(p.kind) }

    fun kindLabel(kind: ProviderConfig.Kind): String = when (kind) {
        ProviderConfig.Kind.OpenAi -> "OpenAI"
        ProviderConfig.Kind.OpenRouter -> "OpenRouter"
        ProviderConfig.Kind.Xai -> "xAI"
        ProviderConfig.Kind.DeepSeek -> "DeepSeek"
        ProviderConfig.Kind.ChatGpt -> "ChatGPT"
        ProviderConfig.Kind.Custom -> "OpenAI-compatible"
    }

    /** The host of [url], or the text itself when it has none. */
    fun shortUrl(url: String): String = runCatching { URI(url.trim()).host }.getOrNull() ?: url

    fun more(count: Int): String = "$count more — filter to find them."

    fun allModelsTitle(provider: String): String = "$provider models"

    fun useAsSubtitle(provider: String): String = "At $provider"

    fun deleteTitle(provider: String): String = "Remove $provider?"

    fun deleteBody(roles: List<ModelRole>): String =
        if (roles.isEmpty()) "Its key and model list are deleted from this phone."
        else "Its key is deleted, and " + roles.joinToString { roleName(it) } + " will need a new model."

    fun unverifiedNote(models: List<String>): String =
        "Not tested yet: " + models.joinToString() + "."

    fun seesNote(option: ModelOption, servesVision: Boolean): String = when {
        option.visionByUser != null -> "Set by you."
        servesVision -> "On, because it serves the vision role."
        else -> "Guessed from the model name."
    }

    fun accountManage(kind: SignInKind): String = when (kind) {
        SignInKind.Xai -> "Manage at xAI"
        SignInKind.OpenRouter -> "Manage at OpenRouter"
        SignInKind.ChatGpt -> CHATGPT_MANAGE_USAGE
    }

    fun signInStart(kind: SignInKind): String = when (kind) {
        SignInKind.Xai -> "Get a key at xAI"
        SignInKind.OpenRouter -> "Get a key at OpenRouter"
        SignInKind.ChatGpt -> CHATGPT_CONTINUE
    }

    fun accountNote(kind: SignInKind, signedIn: Boolean): String = when {
        !signedIn -> "Not connected. Add the provider again with a key from its site."
        kind == SignInKind.Xai -> "Calls are billed to your xAI account."
        kind == SignInKind.OpenRouter -> "Calls are billed to your OpenRouter credits."
        else -> CHATGPT_PLAN_NOTE
    }
}

object ModelSetupCopy {
    const val TESTING = "Testing…"
    const val CANCEL = "Cancel"
    const val ADD = "Add"
    const val NAME = "Name"
    const val ADDRESS = "Address"
    const val KEY = "API key"
    const val KEY_HINT = "Paste the key"
    const val CUSTOM = "Other (OpenAI-compatible)"

    fun failed(message: String): String = "Failed: $message"

    /** An example model name for a manual entry at a provider of [kind]. */
    fun modelExample(kind: ProviderConfig.Kind): String = when (kind) {
        ProviderConfig.Kind.OpenAi -> "e.g. gpt-4.1"
        ProviderConfig.Kind.OpenRouter -> "e.g. openai/gpt-4.1"
        ProviderConfig.Kind.Xai -> "e.g. grok-4"
        ProviderConfig.Kind.DeepSeek -> "e.g. deepseek-chat"
        ProviderConfig.Kind.ChatGpt -> "e.g. gpt-5"
        ProviderConfig.Kind.Custom -> "Model name"
    }
}
