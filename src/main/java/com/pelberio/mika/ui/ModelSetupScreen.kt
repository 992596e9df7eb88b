/*
 * The model setup screen that onboarding and Models both open. Its home page shows the role cards
 * and the activated providers; from there it opens a role's picker, a provider's detail (with its
 * all-models list) or the add-provider page, all inside this one composable with system back
 * closing the subpage. pickOnly is the short form onboarding uses: only the main role, and a done
 * button that becomes active once a main model is set. The full form adds the Vision and Light
 * roles and the rows that open speech and usage. Links (sign-in, key and billing pages) open in
 * the browser.
 */
package com.pelberio.mika.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderPresets
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

/** Which page of the setup screen is showing. */
private sealed interface SetupPage {
    /**
     * The home page with the role cards and the provider list.
     */
    data object Home : SetupPage
    data object Add : SetupPage
    /**
     * Role, Detail and All carry what the page needs, so switching pages keeps no other state.
     */
    data class Role(val role: ModelRole) : SetupPage
    data class Detail(val providerId: String) : SetupPage
    data class All(val providerId: String) : SetupPage
}

/**
 * Holds the current page in local state and switches between the subpages in one composable, so
 * every page draws from the same view model state and shares one coroutine scope.
 */
@Composable
fun ModelSetupScreen(
    store: ProviderStore,
    pickOnly: Boolean = true,
    back: () -> Unit,
    complete: () -> Unit,
    onOpenSpeech: (() -> Unit)? = null,
    onOpenUsage: (() -> Unit)? = null,
    onboarding: Boolean = false,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the store, so the same view model lives across recompositions; the ChatGPT sign-in
    // is passed only when the application is a MikaApp, and null otherwise.
    val vm = remember(store) {
        ModelSetupViewModel(store, scope, chatGpt = (context.applicationContext as? MikaApp)?.chatGptSignIn)
    }
    val ui by vm.state.collectAsState()
    var page by remember { mutableStateOf<SetupPage>(SetupPage.Home) }
    // Starts model listing once when the screen enters the composition, not on each recomposition.
    LaunchedEffect(Unit) { vm.ensureListed() }
    // One lambda shared by every subpage's back action to return home.
    val home = { page = SetupPage.Home }
    // In onboarding the system back on the home page leaves the step the same way the bar does.
    BackHandler(enabled = page != SetupPage.Home || onboarding) { if (page == SetupPage.Home) back() else page = SetupPage.Home }

    // The page is captured in a local val so the branches can read the role or provider id from
    // it; a role is applied by use, which also returns home, while choose and manual stay on the
    // picker.
    when (val current = page) {
        SetupPage.Home -> SetupHome(ui, pickOnly, back, complete, onOpenSpeech, onOpenUsage) { page = it }
        // In the short form a new provider leads straight to picking the main model; in the full
        // form it opens the new provider's detail.
        SetupPage.Add -> AddProviderContent(ui, vm, onAdded = { id ->
            page = if (pickOnly) SetupPage.Role(ModelRole.Main) else SetupPage.Detail(id)
        }, onBack = home)
        is SetupPage.Role -> RolePickerContent(
            ui,
            current.role,
            RolePickerActions(
                choose = { vm.setRole(current.role, it) },
                use = { p, model ->
                    vm.use(current.role, p, model)
                    page = SetupPage.Home
                },
                manual = { p, model -> vm.manualPick(current.role, p, model) },
                addProvider = { page = SetupPage.Add },
            ),
            onBack = home,
        )
        is SetupPage.Detail -> WithProvider(ui, current.providerId, home) { p ->
            ProviderDetailContent(ui, p, detailActions(context, ui, vm, p, { page = it }), onBack = home)
        }
        is SetupPage.All -> WithProvider(ui, current.providerId, home) { p ->
            AllModelsContent(ui, p, detailActions(context, ui, vm, p, { page = it }), onBack = { page = SetupPage.Detail(p.id) })
        }
    }
}

/** Shows [content] for the provider while it exists; once it is removed, returns home. */
@Composable
private fun WithProvider(ui: ModelSetupUi, id: String, home: () -> Unit, content: @Composable (Provider) -> Unit) {
    // The provider is looked up by id on every recomposition, so a removal shows up as soon as the
    // state changes.
    val p = ui.providers.firstOrNull { it.id == id }
    // Going home is done in an effect, not during composition, because changing the page while
    // composing is not allowed.
    if (p == null) LaunchedEffect(id) { home() } else content(p)
}

/**
 * Lays out the home page: roles, providers with an add row, the optional speech and usage rows,
 * and in the short form the done button.
 */
@Composable
private fun SetupHome(
    ui: ModelSetupUi,
    pickOnly: Boolean,
    back: () -> Unit,
    complete: () -> Unit,
    onOpenSpeech: (() -> Unit)?,
    onOpenUsage: (() -> Unit)?,
    open: (SetupPage) -> Unit,
) {
    val c = MikaTheme.colors
    Page(ModelsCopy.TITLE, back) {
        // The setup hint is shown only in the short form.
        if (pickOnly) {
            Text(ModelsCopy.SETUP_HINT, Modifier.padding(top = 4.dp, bottom = 12.dp), color = c.ink2, fontSize = 14.5.sp, lineHeight = 22.sp)
        }
        GroupLabel(ModelsCopy.ROLES)
        GroupCard {
            // The short form offers only the Main role; the full form lists every role in its
            // declared order.
            val roles = if (pickOnly) listOf(ModelRole.Main) else ModelRole.entries
            roles.forEachIndexed { i, role ->
                RoleCard(roleIcon(role), ModelsCopy.roleName(role), roleLine(ui, role), first = i == 0, tag = "role-${role.name}") {
                    open(SetupPage.Role(role))
                }
            }
        }
        GroupLabel(ModelsCopy.PROVIDERS)
        GroupCard {
            ui.providers.forEachIndexed { i, p ->
                ProviderRow(p, providerLine(ui, p), first = i == 0, warning = (ui.listing[p.id] as? ListState.Failed)?.let { ModelsCopy.LIST_FAILED }) {
                    open(SetupPage.Detail(p.id))
                }
            }
            // The add row counts as first when there are no provider rows above it.
            ListRow(icon = MikaIcons.plus, title = ModelsCopy.ADD_PROVIDER, first = ui.providers.isEmpty(), titleColor = c.accent, onClick = { open(SetupPage.Add) })
        }
        if (ui.providers.isEmpty()) FooterNote(ModelsCopy.PROVIDERS_EMPTY)
        // This card appears only in the full form and only when at least one of the two callbacks
        // is given.
        if (!pickOnly && (onOpenSpeech != null || onOpenUsage != null)) {
            GroupCard(Modifier.padding(top = 8.dp)) {
                onOpenSpeech?.let { ListRow(icon = MikaIcons.sound, title = ModelsCopy.SPEECH, first = true, showChevron = true, onClick = it) }
                // Usage takes the first position when no speech row is drawn above it.
                onOpenUsage?.let { ListRow(icon = MikaIcons.clock, title = ModelsCopy.USAGE, first = onOpenSpeech == null, showChevron = true, onClick = it) }
            }
        }
        if (pickOnly) {
            // Done stays disabled until some config serves the Main role.
            MikaButton(
                ModelsCopy.DONE, complete,
                Modifier.fillMaxWidth().padding(top = 16.dp).testTag("models-done"),
                enabled = ui.configFor(ModelRole.Main) != null,
            )
        }
    }
}

/**
 * The when covers every role, so adding a role forces a new icon here.
 */
private fun roleIcon(role: ModelRole) = when (role) {
    ModelRole.Main -> MikaIcons.spark
    ModelRole.Vision -> MikaIcons.Eye
    ModelRole.Light -> MikaIcons.lines
}

/** What a role card says: the model and its provider, the fixed choice, or that none is set. */
private fun roleLine(ui: ModelSetupUi, role: ModelRole): ModelsCopy.RoleLine {
    // The config serving the role, used for its model name and provider name when there is one.
    val config = ui.configFor(role)
    fun model(c: ProviderConfig) = ModelsCopy.RoleLine(
        c.model, c.providerName, isModel = true,
        subtitleOk = ui.providers.firstOrNull { it.id == c.providerId }?.tested == true,
    )
    // Unset and Off are both marked unset; SameAsMain shows the model the role currently gets; a
    // picked model with no serving config falls back to the choice's model name alone.
    return when (val choice = ui.choiceOf(role)) {
        null -> ModelsCopy.RoleLine(ModelsCopy.NOT_SET, unset = true)
        RoleChoice.Off -> ModelsCopy.RoleLine(ModelsCopy.OFF, unset = true)
        RoleChoice.SameAsMain -> ModelsCopy.RoleLine(ModelsCopy.SAME_AS_MAIN, config?.model.orEmpty())
        is RoleChoice.Model -> config?.let(::model) ?: ModelsCopy.RoleLine(choice.model, isModel = true)
    }
}

/** The first [MODEL_PREVIEW] models of a provider, or where its listing stands. */
private fun providerLine(ui: ModelSetupUi, p: Provider): String {
    // Options are in-use models first, then by id, so the preview starts with the models the roles
    // use.
    val options = ui.sortedOptions(p)
    // A running listing wins over everything else; with five options and a preview of three the
    // line is the first three ids joined by " · " followed by " +2"; an empty listed list falls
    // back to the provider's kind label.
    return when {
        ui.listing[p.id] == ListState.Running -> ModelsCopy.LISTING
        p.models == null && options.isEmpty() -> ModelsCopy.NOT_LISTED
        options.size > MODEL_PREVIEW -> options.take(MODEL_PREVIEW).joinToString(" · ") { it.id } + " +${options.size - MODEL_PREVIEW}"
        else -> options.joinToString(" · ") { it.id }.ifEmpty { ModelsCopy.kindLabel(p.kind) }
    }
}

/**
 * Builds the callbacks shared by the detail and all-models pages for one provider; the ones that
 * leave the page call go.
 */
private fun detailActions(
    context: Context,
    ui: ModelSetupUi,
    vm: ModelSetupViewModel,
    p: Provider,
    go: (SetupPage) -> Unit,
): ProviderDetailActions {
    // xAI keeps its own sign-in kind; every other provider kind, custom ones included, is treated
    // as OpenRouter for key links.
    val kind = if (p.kind == ProviderConfig.Kind.Xai) SignInKind.Xai else SignInKind.OpenRouter
    return ProviderDetailActions(
        refresh = { vm.listModels(p) },
        changeKey = { vm.changeKey(p, it) },
        remove = {
            vm.remove(p)
            go(SetupPage.Home)
        },
        use = { role, model -> vm.use(role, p, model) },
        setVision = { model, on -> vm.setVision(p, model, on) },
        showAll = { go(SetupPage.All(p.id)) },
        retest = { vm.retest(p) },
        signIn = {
            if (p.kind == ProviderConfig.Kind.ChatGpt) vm.signInChatGpt()?.let { openLink(context, it) }
            else openLink(context, if (kind == SignInKind.Xai) XAI_KEYS else OPENROUTER_KEYS)
        },
        signOut = { vm.signOut(p) },
        manageUsage = {
            openLink(context, when {
                // ChatGPT is checked first because its kind was folded into the OpenRouter case
                // above.
                p.kind == ProviderConfig.Kind.ChatGpt -> CHATGPT_USAGE
                kind == SignInKind.Xai -> XAI_KEYS
                else -> OPENROUTER_CREDITS
            })
        },
        setDailyBudget = { vm.setDailyBudget(p, it) },
        useAsMain = { ui.sortedOptions(p).firstOrNull()?.let { vm.use(ModelRole.Main, p, it.id) } },
    )
}

/** Picks a known provider (or any OpenAI-compatible one) and activates it with its key. */
@Composable
private fun AddProviderContent(ui: ModelSetupUi, vm: ModelSetupViewModel, onAdded: (String) -> Unit, onBack: () -> Unit) {
    // The preset choice, name, address and key are remembered only while this page stays composed.
    val c = MikaTheme.colors
    val context = LocalContext.current
    // Index into the presets; presets.size stands for a custom endpoint.
    var picked by remember { mutableStateOf(0) }
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var key by remember { mutableStateOf("") }
    // Presets come in a fixed order, so a radio row's index doubles as the stored choice.
    val presets = ProviderPresets.all
    // An index past the last preset gives null, which stands for the custom endpoint.
    val preset = presets.getOrNull(picked)
    Page(ModelsCopy.ADD_PROVIDER, onBack) {
        GroupCard(Modifier.padding(top = 8.dp)) {
            presets.forEachIndexed { i, it ->
                RadioRow(label = it.name, selected = picked == i, onClick = { picked = i }, first = i == 0, tag = "preset-${it.kind.name}")
            }
            // Selecting custom stores presets.size, so getOrNull yields null and the name and
            // address fields appear.
            RadioRow(label = ModelSetupCopy.CUSTOM, selected = preset == null, onClick = { picked = presets.size }, tag = "preset-custom")
        }
        // ChatGPT has no key field; the button starts the browser sign-in when the view model
        // returns a link, and the label changes while the sign-in is running.
        if (preset?.kind == ProviderConfig.Kind.ChatGpt) {
            // ChatGPT connects through the account sign-in in the browser instead of a key.
            MikaButton(
                if (ui.chatGptSignIn == ListState.Running) ModelsCopy.CHATGPT_WAITING else ModelsCopy.CHATGPT_CONTINUE,
                { vm.signInChatGpt()?.let { openLink(context, it) } },
                Modifier.fillMaxWidth().padding(top = 12.dp).testTag("chatgpt-sign-in"),
            )
            // A failed sign-in adds its message in the warning color below this note.
            FooterNote(ModelsCopy.CHATGPT_SIGNED_OUT_NOTE, Modifier.padding(top = 8.dp))
            (ui.chatGptSignIn as? ListState.Failed)?.let { FooterNote(it.message, color = c.bad) }
        } else {
            GroupCard(Modifier.padding(top = 12.dp)) {
                // Name and address are asked only for a custom endpoint; a preset supplies both.
                if (preset == null) {
                    InputRow(ModelSetupCopy.NAME, name, { name = it }, ModelsCopy.kindLabel(ProviderConfig.Kind.Custom), first = true)
                    InputRow(ModelSetupCopy.ADDRESS, url, { url = it }, "https://…/v1", keyboard = androidx.compose.ui.text.input.KeyboardType.Uri)
                }
                // With a preset the key field is the only row, so it becomes the first.
                InputRow(ModelSetupCopy.KEY, key, { key = it }, ModelSetupCopy.KEY_HINT, first = preset != null, secret = true, modifier = Modifier.testTag("provider-key"))
            }
            // A key is always required, and a custom endpoint also needs an address; the name may
            // stay empty.
            val ready = key.isNotBlank() && (preset != null || url.isNotBlank())
            MikaButton(
                ModelSetupCopy.ADD,
                {
                    // A blank custom name falls back to a shortened form of the address; the key
                    // and address are trimmed before saving.
                    val id = if (preset != null) vm.add(preset.name, preset.kind, preset.baseUrl, key.trim())
                    else vm.add(name.trim().ifEmpty { ModelsCopy.shortUrl(url) }, ProviderConfig.Kind.Custom, url.trim(), key.trim())
                    // The new provider's id is passed on so the page can open its role picker or
                    // detail.
                    onAdded(id)
                },
                Modifier.fillMaxWidth().padding(top = 12.dp).testTag("provider-add"),
                enabled = ready,
            )
        }
    }
}

/**
 * Pages opened in the browser: xAI's key console also serves as its usage page, and OpenRouter has
 * separate key and credits pages.
 */
private const val XAI_KEYS = "https://console.x.ai"
private const val OPENROUTER_KEYS = "https://openrouter.ai/settings/keys"
private const val OPENROUTER_CREDITS = "https://openrouter.ai/settings/credits"
private const val CHATGPT_USAGE = "https://chatgpt.com/#settings"

/**
 * A new-task flag lets any context start the browser; a failure to start, such as no app handling
 * the link, is dropped without notice.
 */
private fun openLink(context: Context, url: String) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
