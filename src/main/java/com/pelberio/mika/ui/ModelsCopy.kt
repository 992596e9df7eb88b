/*
 * The words of the model pages: ModelsCopy for the Models screen, its role picker, provider detail,
 * all-models list and use-as sheet; ModelSetupCopy for the shared setup words (testing, failures,
 * cancel, add) and the example model names a manual entry suggests per provider kind.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import java.net.URI

/**
 * Every text below is a property getter, so each read calls tr again rather than keeping the text
 * from the first access; the same holds for ModelSetupCopy.
 */
object ModelsCopy {
    /** What a role card shows: the title line, the line below it and how both are styled. */
    data class RoleLine(
        val title: String,
        val subtitle: String = "",
        val unset: Boolean = false,
        val isModel: Boolean = false,
        val subtitleOk: Boolean = false,
    )

    val TITLE get() = tr(R.string.models_title)
    val ROLES get() = tr(R.string.models_roles)
    val PROVIDERS get() = tr(R.string.models_providers)
    val ADD_PROVIDER get() = tr(R.string.models_add_provider)
    val NOT_SET get() = tr(R.string.settings_not_set)
    val SAME_AS_MAIN get() = tr(R.string.models_same_as_main)
    val OFF get() = tr(R.string.models_off)
    val SPEECH get() = tr(R.string.models_speech)
    val USAGE get() = tr(R.string.models_usage)
    val DONE get() = tr(R.string.done)
    val PROVIDERS_EMPTY get() = tr(R.string.models_providers_empty)
    val SETUP_HINT get() = tr(R.string.models_setup_hint)

    val STATUS get() = tr(R.string.models_status)
    val CONNECTION get() = tr(R.string.models_connection)
    val CONNECTED get() = tr(R.string.models_connected)
    val LISTING get() = tr(R.string.models_listing)
    val LIST_FAILED get() = tr(R.string.models_list_failed)
    val KIND get() = tr(R.string.models_kind)
    val BASE_URL get() = tr(R.string.models_base_url)
    val KEY_SAVED get() = tr(R.string.models_key_saved)
    val KEY_NONE get() = tr(R.string.models_key_none)
    val CHANGE get() = tr(R.string.models_change)
    val CHANGE_KEY get() = tr(R.string.models_change_key)
    val SAVE_KEY get() = tr(R.string.models_save_key)
    val MODELS get() = tr(R.string.models_models)
    val MODELS_NOTE get() = tr(R.string.models_models_note)
    val REFRESH get() = tr(R.string.refresh)
    val RETEST get() = tr(R.string.models_retest)
    val UNTESTED_NOTE get() = tr(R.string.models_untested_note)
    val NO_LIST_NOTE get() = tr(R.string.models_no_list_note)
    val NOT_LISTED get() = tr(R.string.models_not_listed)
    val DELETE_CONFIRM get() = tr(R.string.models_delete_confirm)
    val MODEL_NAME get() = tr(R.string.models_model_name)
    val USE get() = tr(R.string.models_use)
    val IN_USE get() = tr(R.string.models_in_use)
    val SEES_IMAGES get() = tr(R.string.models_sees_images)
    val FILTER_HINT get() = tr(R.string.models_filter_hint)
    val FILTER_NO_MATCH get() = tr(R.string.models_filter_no_match)
    val ALL_MODELS_NOTE get() = tr(R.string.models_all_models_note)
    val NO_MATCH get() = tr(R.string.models_no_match)
    val PICK_FROM get() = tr(R.string.models_pick_from)
    val PICKER_NOTE get() = tr(R.string.models_picker_note)
    val ROLE_EMPTY get() = tr(R.string.models_role_empty)
    val SET_MAIN get() = tr(R.string.models_set_main)
    val SET_MAIN_NOTE get() = tr(R.string.models_set_main_note)
    val SIGN_OUT_NOTE get() = tr(R.string.models_sign_out_note)
    val SIGN_IN_RUNNING get() = tr(R.string.models_sign_in_running)
    val XAI_403_NOTE get() = tr(R.string.models_xai_403_note)

    /**
     * CHATGPT_MANAGE_USAGE and CHATGPT_CONTINUE are also returned by accountManage and signInStart
     * for SignInKind.ChatGpt, so the ChatGPT account rows show the same words as these labels.
     */
    val CHATGPT_ACCOUNT get() = tr(R.string.models_chatgpt_account)
    val CHATGPT_MANAGE_USAGE get() = tr(R.string.models_chatgpt_manage_usage)
    val CHATGPT_SIGN_OUT get() = tr(R.string.models_chatgpt_sign_out)
    val CHATGPT_WAITING get() = tr(R.string.models_chatgpt_waiting)
    val CHATGPT_CONTINUE get() = tr(R.string.models_chatgpt_continue)
    val CHATGPT_PLAN_NOTE get() = tr(R.string.models_chatgpt_plan_note)
    val CHATGPT_SIGNED_OUT_NOTE get() = tr(R.string.models_chatgpt_signed_out_note)
    val CHATGPT_REVOKE_UNCONFIRMED get() = tr(R.string.models_chatgpt_revoke_unconfirmed)

    /**
     * The when has no else branch, so adding a ModelRole entry stops this from compiling until a
     * text is given; roleWhat and roleHint below are built the same way.
     */
    fun roleName(role: ModelRole): String = when (role) {
        ModelRole.Main -> tr(R.string.models_role_main)
        ModelRole.Vision -> tr(R.string.models_role_vision)
        ModelRole.Light -> tr(R.string.models_role_light)
    }

    /** One line on what the role does, under its name in the use-as sheet. */
    fun roleWhat(role: ModelRole): String = when (role) {
        ModelRole.Main -> tr(R.string.models_role_main_what)
        ModelRole.Vision -> tr(R.string.models_role_vision_what)
        ModelRole.Light -> tr(R.string.models_role_light_what)
    }

    fun roleHint(role: ModelRole): String = when (role) {
        ModelRole.Main -> tr(R.string.models_role_main_hint)
        ModelRole.Vision -> tr(R.string.models_role_vision_hint)
        ModelRole.Light -> tr(R.string.models_role_light_hint)
    }

    /**
     * A name that is empty or only spaces falls back to the kind's label: a provider named "  " of
     * kind Xai shows "xAI".
     */
    fun providerName(p: Provider): String = p.name.ifBlank { kindLabel(p.kind) }

    /**
     * The five service names are fixed strings and are not translated; only Custom is looked up
     * through tr.
     */
    fun kindLabel(kind: ProviderConfig.Kind): String = when (kind) {
        ProviderConfig.Kind.OpenAi -> "OpenAI"
        ProviderConfig.Kind.OpenRouter -> "OpenRouter"
        ProviderConfig.Kind.Xai -> "xAI"
        ProviderConfig.Kind.DeepSeek -> "DeepSeek"
        ProviderConfig.Kind.ChatGpt -> "ChatGPT"
        ProviderConfig.Kind.Custom -> tr(R.string.models_kind_custom)
    }

    /** The host of [url], or the text itself when it has none. */
    fun shortUrl(url: String): String = runCatching { URI(url.trim()).host }.getOrNull() ?: url

    /**
     * The count is handed to the resource as its format argument, so the number is placed by the
     * translated text.
     */
    fun more(count: Int): String = tr(R.string.models_more, count)

    fun allModelsTitle(provider: String): String = tr(R.string.models_all_models_title, provider)

    fun useAsSubtitle(provider: String): String = tr(R.string.models_use_as_subtitle, provider)

    fun deleteTitle(provider: String): String = tr(R.string.models_delete_title, provider)

    /**
     * With no roles the plain body is used; otherwise the role names are joined with
     * joinToString's default ", ", so Main and Light give their two translated names separated by
     * a comma.
     */
    fun deleteBody(roles: List<ModelRole>): String =
        if (roles.isEmpty()) tr(R.string.models_delete_body)
        else tr(R.string.models_delete_body_roles, roles.joinToString { roleName(it) })

    /**
     * The model names are joined with ", "; an empty list puts an empty string into the note.
     */
    fun unverifiedNote(models: List<String>): String =
        tr(R.string.models_unverified_note, models.joinToString())

    /**
     * The order of the checks decides the note. A value set by the user wins even when it is
     * false, so visionByUser = false on a model that serves the vision role still gets the by-user
     * note. Only when there is no user value does serving the vision role come next, and the
     * guessed note is the fallback.
     */
    fun seesNote(option: ModelOption, servesVision: Boolean): String = when {
        option.visionByUser != null -> tr(R.string.models_sees_by_user)
        servesVision -> tr(R.string.models_sees_vision_role)
        else -> tr(R.string.models_sees_guessed)
    }

    /**
     * The ChatGPT branch reuses CHATGPT_MANAGE_USAGE rather than a resource of its own.
     */
    fun accountManage(kind: SignInKind): String = when (kind) {
        SignInKind.Xai -> tr(R.string.models_manage_xai)
        SignInKind.OpenRouter -> tr(R.string.models_manage_openrouter)
        SignInKind.ChatGpt -> CHATGPT_MANAGE_USAGE
    }

    /**
     * For Xai and OpenRouter the start text points to getting a key, while ChatGPT gets the
     * continue label used for its sign-in.
     */
    fun signInStart(kind: SignInKind): String = when (kind) {
        SignInKind.Xai -> tr(R.string.models_get_key_xai)
        SignInKind.OpenRouter -> tr(R.string.models_get_key_openrouter)
        SignInKind.ChatGpt -> CHATGPT_CONTINUE
    }

    /**
     * Being signed out is checked first, so every kind shows the same not-connected note until it
     * is signed in. ChatGPT has no branch of its own and takes the else, the plan note.
     */
    fun accountNote(kind: SignInKind, signedIn: Boolean): String = when {
        !signedIn -> tr(R.string.models_account_not_connected)
        kind == SignInKind.Xai -> tr(R.string.models_account_billed_xai)
        kind == SignInKind.OpenRouter -> tr(R.string.models_account_billed_openrouter)
        else -> CHATGPT_PLAN_NOTE
    }
}

/**
 * These are the setup words shared across the model pages. They are kept apart from ModelsCopy,
 * but each one is still read through tr on every access.
 */
object ModelSetupCopy {
    val TESTING get() = tr(R.string.models_setup_testing)
    val CANCEL get() = tr(R.string.common_cancel)
    val ADD get() = tr(R.string.models_setup_add)
    val NAME get() = tr(R.string.models_setup_name)
    val ADDRESS get() = tr(R.string.models_setup_address)
    val KEY get() = tr(R.string.models_setup_key)
    val KEY_HINT get() = tr(R.string.models_setup_key_hint)
    val CUSTOM get() = tr(R.string.models_setup_custom)

    /**
     * The failure message is passed as the format argument, so the translated text decides where
     * the message appears.
     */
    fun failed(message: String): String = tr(R.string.models_setup_failed, message)

    /** An example model name for a manual entry at a provider of [kind]. */
    fun modelExample(kind: ProviderConfig.Kind): String = when (kind) {
        // Each known kind passes its example model name into the same example template, so only
        // the name differs between them. Custom uses a separate string with no name passed in.
        ProviderConfig.Kind.OpenAi -> tr(R.string.models_setup_example, "gpt-4.1")
        ProviderConfig.Kind.OpenRouter -> tr(R.string.models_setup_example, "openai/gpt-4.1")
        ProviderConfig.Kind.Xai -> tr(R.string.models_setup_example, "grok-4")
        ProviderConfig.Kind.DeepSeek -> tr(R.string.models_setup_example, "deepseek-chat")
        ProviderConfig.Kind.ChatGpt -> tr(R.string.models_setup_example, "gpt-5")
        ProviderConfig.Kind.Custom -> tr(R.string.models_setup_model_name)
    }
}
