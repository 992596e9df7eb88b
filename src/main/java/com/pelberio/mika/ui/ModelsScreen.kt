/*
 * Provides the full model setup entry point and a shared scaffold for its subpages. ModelsScreen
 * forwards to ModelSetupScreen with pickOnly false and passes onBack in both callback slots, so
 * leaving and finishing take the same path. Page puts a top bar above a scrolling body inside the
 * page background, and callers supply only the title, back action and content.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.theme.MikaColors
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.R
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderPresets
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MIcon
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.PillTone
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.RowChevron
import com.pelberio.mika.ui.components.SearchField
import com.pelberio.mika.ui.components.StatusPill
import com.pelberio.mika.ui.components.TopBar
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaRadius
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

private const val FILTER_FROM = 8

const val MODEL_PREVIEW = 3

private const val PICK_AT_MOST = 80

/**
 * The combined model setup page: the model setup screen in its full (not pick-only) form, with
 * back doubling as the done action.
 */
@Composable
fun ModelsScreen(
    store: ProviderStore,
    onBack: () -> Unit,
    onOpenSpeech: (() -> Unit)? = null,
    onOpenUsage: (() -> Unit)? = null,
) = ModelSetupScreen(store, pickOnly = false, onBack, onBack, onOpenSpeech, onOpenUsage)

/** Scaffold for the model subpages: full-size background, top bar, padded scrolling column. */
@Composable
fun Page(title: String, onBack: () -> Unit, content: @Composable () -> Unit) =
    PageBackground(cover = null) {
        // The chained inset paddings keep the top bar and body clear of the navigation bar and the
        // keyboard. The second padding adds only the part the keyboard covers beyond the first.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .windowInsetsPadding(WindowInsets.ime),
        ) {
            TopBar(title, MikaIcons.back, onBack, backDesc = stringResource(R.string.back))
            // weight(1f) limits the scrolling area to the height left below the top bar, so only
            // the body scrolls while the top bar stays in place.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            ) { content() }
        }
    }

/*
 * Renders one tappable role row: a fixed 40dp icon tile, a stacked label, title and optional
 * subtitle, and a trailing chevron, all inside a single clickable Row. The RoleLine drives the
 * styling: unset dims the title, isModel sets it in monospace, and subtitleOk colors the subtitle
 * with the ok color. Rows after the first draw a hairline above themselves, so a stack of cards
 * shows dividers only between rows.
 */
/** Rounded tile drawn behind each role icon. */
private val RoleTileShape = RoundedCornerShape(12.dp)

/** One tappable role row: icon tile, label, title, optional subtitle and a chevron. */
@Composable
fun RoleCard(
    icon: ImageVector,
    label: String,
    line: ModelsCopy.RoleLine,
    first: Boolean = false,
    tag: String,
    onClick: () -> Unit,
) {
    val colors = MikaTheme.colors
    Column {
        // Only non-first rows get a leading divider, so no line appears above the top card;
        // passing first = true for every card removes all dividers.
        if (!first) Hairline(0.dp)
        // clickable is applied before padding, so the whole padded area responds to taps, and
        // testTag sits on that same clickable node.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .testTag(tag)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(colors.neutralSoft, RoleTileShape),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription is null, so accessibility services skip the icon and rely on
                // the label text.
                Icon(icon, contentDescription = null, modifier = Modifier.size(21.dp), tint = colors.ink)
            }

            // weight(1f) gives this column the width left after the tile and chevron, which bounds
            // the text so the single-line ellipsis on the title and subtitle can take effect.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = label, color = colors.ink3, fontSize = 12.5.sp, lineHeight = 17.sp)
                Text(
                    text = line.title,
                    modifier = Modifier.padding(top = 1.dp),
                    color = if (line.unset) colors.ink3 else colors.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = if (line.isModel) FontFamily.Monospace else null,
                    lineHeight = 22.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // An empty subtitle leaves out the third line entirely rather than reserving blank
                // space, so the row is shorter.
                if (line.subtitle.isNotEmpty()) {
                    Text(
                        text = line.subtitle,
                        modifier = Modifier.padding(top = 1.dp),
                        color = if (line.subtitleOk) colors.ok else colors.ink2,
                        style = MikaType.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            RowChevron()
        }
    }
}

/*
 * Renders one clickable provider entry for a list. Each row shows a divider above it unless it is
 * first, then a letter tile, a text column and a trailing chevron. A tap anywhere on the row calls
 * the caller's onClick. Test tags built from p.name let UI tests find each row and its warning.
 */
// A single row that lists a provider with its initial, name, detail line and optional warning.
@Composable
fun ProviderRow(p: Provider, line: String, first: Boolean, warning: String? = null, onClick: () -> Unit) {
    val c = MikaTheme.colors
    Column {
        // Only the top row passes first=true, so dividers fall between rows and never above the
        // list.
        if (!first) Hairline()
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .testTag("provider-${p.name}")
                .padding(horizontal = 16.dp)
                .padding(vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Box(
                Modifier.size(MikaSize.tile).background(c.neutralSoft, MikaShapes.tile),
                contentAlignment = Alignment.Center,
            ) {
                // An empty name gives "" rather than an error, so the tile is left blank.
                Text(p.name.take(1).uppercase(), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = c.ink)
            }
            // weight(1f) takes all the width the tile and chevron leave, which pushes the chevron
            // to the right edge.
            Column(Modifier.weight(1f)) {
                // The label comes from ModelsCopy.providerName, while the tile letter and tags use
                // the raw p.name.
                Text(ModelsCopy.providerName(p), color = c.ink, style = MikaType.body, maxLines = 1)
                Text(line, color = c.ink3, style = MikaType.caption, modifier = Modifier.padding(top = 2.dp))
                if (warning != null) {
                    Text(warning, color = c.warn, style = MikaType.caption, modifier = Modifier.padding(top = 2.dp).testTag("provider-warning-${p.name}"))
                }
            }
            RowChevron()
        }
    }
}

/*
 * Builds the Compose screen for choosing which model serves one role. fixedChoices supplies the
 * role's non-model choices, and RolePickerContent shows them first, then one labelled card per
 * activated provider filtered by a saved search text. Each card is followed by at most one status
 * note. Model lists, listing and manual-pick states come from ModelSetupUi, and every user action
 * goes to RolePickerActions.
 */
/**
 * The fixed, non-model choices offered on a role's picker screen: Main picks only from the models
 * below; Vision can follow Main or be turned off; Light can follow Main.
 */
fun fixedChoices(role: ModelRole): List<RoleChoice> = when (role) {
    ModelRole.Main -> emptyList()
    ModelRole.Vision -> listOf(RoleChoice.SameAsMain, RoleChoice.Off)
    ModelRole.Light -> listOf(RoleChoice.SameAsMain)
}

/**
 * The detail screen for one role: picks which activated provider and model serves it. Groups the
 * model list by the providers the user already activated. Vision and Light also carry the
 * off-model choices.
 */
@Composable
fun RolePickerContent(
    ui: ModelSetupUi,
    role: ModelRole,
    actions: RolePickerActions,
    onBack: () -> Unit,
) {
    val c = MikaTheme.colors
    // The search text survives configuration changes.
    var filter by rememberSaveable { mutableStateOf("") }
    // Options are gathered before any filtering, so total counts them all; for example, providers
    // with 5 and 4 options give 9, which is enough to show the search field.
    val groups = ui.providers.map { it to ui.options(it) }
    val total = groups.sumOf { it.second.size }
    // Trimming lets a query of only spaces match everything; matching is a case-insensitive
    // substring test on the option id.
    val q = filter.trim()
    Page(ModelsCopy.roleName(role), onBack) {
        Text(
            ModelsCopy.roleHint(role),
            Modifier.padding(top = 4.dp, bottom = 12.dp),
            color = c.ink2, fontSize = 14.5.sp, lineHeight = 22.sp,
        )
        // Fixed choices come first.
        val fixed = fixedChoices(role)
        if (fixed.isNotEmpty()) {
            GroupCard { rolePickerFixedChoices(fixed, ui, role, actions) }
        }
        // The filter is offered only once the lists grow long.
        if (total > 8) {
            GroupLabel(ModelsCopy.PICK_FROM, Modifier.padding(top = 8.dp))
            Box(Modifier.padding(bottom = 4.dp)) {
                SearchField(
                    filter, { filter = it },
                    ModelsCopy.FILTER_HINT, Modifier.testTag("model-filter"),
                )
            }
        }
        var anyShown = false
        for ((p, options) in groups) {
            val shown = options.filter { q.isEmpty() || it.id.contains(q, ignoreCase = true) }
            // A provider whose model list came back empty.
            val noList = p.models?.isEmpty() == true
            // With a query, a provider with no matching ids is hidden entirely, label and note
            // included; without one, even a provider with no options keeps its card.
            if (q.isNotEmpty() && shown.isEmpty()) continue
            anyShown = true
            val state = ui.listing[p.id]
            GroupLabel(ModelsCopy.providerName(p))
            GroupCard {
                rolePickerProviderOptions(shown, p, ui, actions, role)
            }
            val manualState = ui.manualPick[p.id]
            // Only the first true case prints, so a failed manual pick outranks a running one,
            // which outranks the listing's own progress or failure. The overflow count appears
            // only when nothing is pending or failed; for example, 95 shown options give a note
            // about 15 more.
            when {
                manualState is ListState.Failed -> FooterNote(manualState.message, Modifier.testTag("manual-model-failed"), c.bad)
                // For a provider whose list came back empty, a running manual pick falls through
                // to the listing-state notes.
                !noList && manualState == ListState.Running -> FooterNote(ModelSetupCopy.TESTING, Modifier.testTag("pick-probe-running"))
                // While the list loads, say so.
                state == ListState.Running -> FooterNote(ModelsCopy.LISTING)
                state is ListState.Failed -> FooterNote(ModelSetupCopy.failed(state.message), color = c.bad)
                // Only part of a long list is shown, so say how many more there are.
                shown.size > 80 -> FooterNote(ModelsCopy.more(shown.size - 80))
            }
        }
        // Because anyShown is set for every provider when there is no query, this note can only
        // appear when a query hid every provider.
        if (q.isNotEmpty() && !anyShown) {
            FooterNote(ModelsCopy.NO_MATCH)
        }
        if (ui.providers.isEmpty()) FooterNote(ModelsCopy.ROLE_EMPTY)
        GroupCard(Modifier.padding(top = 8.dp)) {
            rolePickerFooter(c, actions)
        }
        FooterNote(ModelsCopy.PICKER_NOTE)
    }
}

/*
 * Renders a row for typing a model name by hand and submitting it. The row keeps its own text,
 * disables and greys out its action while a test runs or the text is blank, and passes the trimmed
 * name to the caller's callback.
 */
/**
 * 手动输入模型名的行：输入非空且不在测试中时，可点"使用"提交去掉首尾空白的模型名。
 */
@Composable
fun ManualModel(p: Provider, state: ListState, first: Boolean, onUse: (String) -> Unit) {
    // rememberSaveable keeps the typed text across configuration changes such as rotation; it
    // starts empty.
    var model by rememberSaveable { mutableStateOf("") }
    val running = state == ListState.Running
    // One flag drives both the colour and the clickable state, so they always agree; input of only
    // spaces, like "  ", counts as blank and stays disabled.
    val canUse = model.isNotBlank() && !running
    // The placeholder uses the kind of the preset matched from the base URL, and falls back to the
    // provider's own kind when forHost returns null.
    val preset = ProviderPresets.forHost(p.baseUrl)
    InputRow(
        label = ModelsCopy.MODEL_NAME,
        value = model, onValueChange = { model = it },
        placeholder = ModelSetupCopy.modelExample(preset?.kind ?: p.kind),
        first = first,
        modifier = Modifier.testTag("manual-model"),
        action = {
            Text(
                text = if (running) ModelSetupCopy.TESTING else ModelsCopy.USE,
                fontSize = 13.sp, fontWeight = FontWeight.Medium,
                color = if (canUse) MikaTheme.colors.accent else MikaTheme.colors.ink3,
                modifier = Modifier
                    .clickable(enabled = canUse) { onUse(model.trim()) }
                    .testTag("manual-model-use"),
            )
        },
    )
}

/*
 * Renders the account-connection part of a provider detail screen: one composable for the ChatGPT
 * account and one shared by the xAI and OpenRouter accounts. Both read everything from
 * ModelSetupUi and send every tap to a callback in ProviderDetailActions, so they hold no state of
 * their own. Each one draws grouped cards of ListRow entries, then stacks FooterNote lines below
 * them. Which rows and notes appear depends on the account's signedIn flag and on the sign-in
 * progress state. Colours come from MikaTheme.colors.
 */
@Composable
internal fun ChatGptConnection(
    ui: ModelSetupUi,
    state: ListState?,
    actions: ProviderDetailActions,
) {
    val c = MikaTheme.colors
    val account = ui.chatGptAccount
    // A null account counts as signed out, the same as signedIn being false.
    val signedIn = account?.signedIn == true

    GroupCard {
        ListRow(
            title = ModelsCopy.STATUS,
            outlined = true,
            content = {
                Text(
                    text = if (signedIn) stringResource(R.string.models_account_active) else stringResource(R.string.models_account_signed_out),
                    style = ListRowTheme.detailStyle,
                    color = if (signedIn) c.ok else c.textSecondary,
                    textAlign = TextAlign.End,
                )
            },
        )
        // The email row appears only when the email is non-null and non-empty, and its width is
        // capped so long addresses end in an ellipsis.
        account?.email?.takeIf { it.isNotEmpty() }?.let { email ->
            ListRow(
                title = ModelsCopy.CHATGPT_ACCOUNT,
                content = {
                    Text(
                        text = email,
                        style = ListRowTheme.detailStyle,
                        color = c.textSecondary,
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.widthIn(max = ListRowTheme.detailColumnMax),
                    )
                },
            )
        }
        ListRow(
            title = ModelsCopy.CHATGPT_MANAGE_USAGE,
            titleColor = c.accent,
            onClick = actions.manageUsage,
            content = { Text("↗") },
        )
        if (signedIn) {
            ListRow(
                title = ModelsCopy.CHATGPT_SIGN_OUT,
                titleColor = c.bad,
                onClick = actions.signOut,
            )
        } else {
            // The sign-in row stays clickable while it shows the waiting title. The title changes
            // only when chatGptSignIn is exactly ListState.Running.
            ListRow(
                title = if (ui.chatGptSignIn == ListState.Running) ModelsCopy.CHATGPT_WAITING else ModelsCopy.CHATGPT_CONTINUE,
                titleColor = c.accent,
                onClick = actions.signIn,
            )
        }
    }
    // The notes stack in a fixed order: the plan or signed-out note, then the revoke warning, then
    // any sign-in failure message.
    FooterNote(if (signedIn) ModelsCopy.CHATGPT_PLAN_NOTE else ModelsCopy.CHATGPT_SIGNED_OUT_NOTE)
    if (ui.chatGptRevokeUnconfirmed) {
        FooterNote(ModelsCopy.CHATGPT_REVOKE_UNCONFIRMED, color = c.warn)
    }
    (ui.chatGptSignIn as? ListState.Failed)?.let { failure ->
        FooterNote(failure.message, color = c.bad)
    }
}

@Composable
internal fun AccountConnection(
    ui: ModelSetupUi,
    p: Provider,
    state: ListState?,
    actions: ProviderDetailActions,
) {
    val c = MikaTheme.colors
    // Any kind other than Xai falls back to the OpenRouter sign-in kind and account.
    val kind = if (p.kind == ProviderConfig.Kind.Xai) SignInKind.Xai else SignInKind.OpenRouter
    val account = if (kind == SignInKind.Xai) ui.xaiAccount else ui.openRouterAccount
    val signedIn = account?.signedIn == true
    // Only the running flag and the failure text from signInState are used here; the first
    // component is ignored.
    val (_, running, failure) = signInState(ui, kind)

    GroupCard {
        account?.label?.takeIf { it.isNotEmpty() }?.let { label ->
            ListRow(
                title = ModelsCopy.CHATGPT_ACCOUNT,
                outlined = true,
                content = {
                    Text(
                        text = label,
                        style = ListRowTheme.detailStyle,
                        color = c.textSecondary,
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.widthIn(max = ListRowTheme.detailColumnMax),
                    )
                },
            )
        }
        ListRow(
            title = ModelsCopy.STATUS,
            outlined = account?.label.isNullOrEmpty(),
            content = {
                Text(
                    text = if (signedIn) stringResource(R.string.models_account_active) else stringResource(R.string.models_account_signed_out),
                    style = ListRowTheme.detailStyle,
                    color = if (signedIn) c.ok else c.textSecondary,
                    textAlign = TextAlign.End,
                )
            },
        )
    }

    GroupCard {
        // This is false when no Main config exists, because a null providerId never equals p.id.
        val isMain = ui.configFor(ModelRole.Main)?.providerId == p.id
        // The "set as main" row needs three things: a signed-in account, a provider that is not
        // already Main, and at least one model option.
        if (signedIn && !isMain && ui.options(p).isNotEmpty()) {
            ListRow(
                title = ModelsCopy.SET_MAIN,
                note = ModelsCopy.SET_MAIN_NOTE,
                outlined = true,
                onClick = actions.useAsMain,
                content = { Text("›") },
            )
        }
        ListRow(
            title = ModelsCopy.accountManage(kind),
            titleColor = c.accent,
            outlined = !signedIn || isMain || ui.options(p).isEmpty(),
            onClick = actions.manageUsage,
            content = { Text("↗") },
        )
        if (signedIn) {
            ListRow(
                title = ModelsCopy.CHATGPT_SIGN_OUT,
                note = ModelsCopy.SIGN_OUT_NOTE,
                titleColor = c.bad,
                onClick = actions.signOut,
            )
        } else {
            ListRow(
                title = if (running) ModelsCopy.SIGN_IN_RUNNING else ModelsCopy.signInStart(kind),
                titleColor = c.accent,
                onClick = actions.signIn,
            )
        }
    }
    FooterNote(ModelsCopy.accountNote(kind, signedIn))
    // The 403 note appears only for a signed-in xAI account. The test tag lets UI tests find it.
    if (signedIn && kind == SignInKind.Xai) {
        FooterNote(
            ModelsCopy.XAI_403_NOTE,
            modifier = Modifier.testTag("account-403-note"),
            color = c.warn,
        )
    }
    // A failure message from signInState is drawn last, in the error colour.
    failure?.let { FooterNote(it, color = c.bad) }
}

/*
 * Shows every model a provider lists on one screen, with a filter, and opens a sheet to assign the
 * chosen model a role. The provider's listing state drives both the refresh button and a status
 * note. A case-insensitive substring filter over the sorted options decides which rows appear.
 * Each row's shape depends on its position, so the visible rows form one rounded card. Tapping use
 * stores the model in local state, which keeps the sheet open until it is dismissed, and role and
 * vision choices go to the provider actions with the model's id.
 */
// ── All models ────────────────────────────────────────────────────────────────

/**
 * Every model the provider lists, filterable by id.
 */
@Composable
fun AllModelsContent(
    ui: ModelSetupUi,
    p: Provider,
    actions: ProviderDetailActions,
    onBack: () -> Unit,
) {
    val colors = MikaTheme.colors
    // The filter text uses rememberSaveable, so it survives recreation, but the selected model
    // uses plain remember, so an open sheet is lost on recreation.
    var filterValue by rememberSaveable { mutableStateOf("") }
    var usingValue by remember { mutableStateOf<ModelOption?>(null) }

    val state = ui.listing[p.id]
    val all = ui.sortedOptions(p)
    // Trimming makes a filter of only spaces count as empty, so every model shows. For example, "
    // gpt " matches any id containing "gpt" in any case.
    val q = filterValue.trim()
    val shown = all.filter { q.isEmpty() || it.id.contains(q, ignoreCase = true) }

    PageBackground {
        Column(
            Modifier.fillMaxSize()
                .windowInsetsPadding(WindowInsets.navigationBars)
                // Keeps the filter field above the keyboard.
                .windowInsetsPadding(WindowInsets.ime),
        ) {
            // Refresh is disabled while the listing is Running, so this button cannot start
            // another listing until the current one ends.
            TopBar(
                title = ModelsCopy.allModelsTitle(ModelsCopy.providerName(p)),
                leadingIcon = MikaIcons.back,
                onLeading = onBack,
                leadingContentDescription = stringResource(R.string.back),
                actions = {
                    IconButton(
                        onClick = { actions.refresh() },
                        enabled = state != ListState.Running,
                        modifier = Modifier.testTag("models-refresh"),
                    ) { MIcon(MikaIcons.refresh, stringResource(R.string.refresh)) }
                },
            )

            Box(Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 10.dp)) {
                SearchField(
                    value = filterValue,
                    onValueChange = { filterValue = it },
                    hint = ModelsCopy.FILTER_HINT,
                    modifier = Modifier.testTag("all-models-filter"),
                )
            }

            // Any other state, including null when this provider has not been listed yet, shows no
            // status note.
            when (state) {
                ListState.Running -> FooterNote(ModelsCopy.LISTING)
                is ListState.Failed -> FooterNote(ModelSetupCopy.failed(state.message), color = colors.bad)
                else -> Unit
            }

            androidx.compose.foundation.lazy.LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                // Rows are keyed by id so each row keeps its identity when the filter changes, and
                // ids must be unique because Compose rejects duplicate keys. The shape uses the
                // filtered count, so the last visible row still closes the card, and every row
                // after the first is seamed.
                itemsIndexed(shown, key = { _, m -> m.id }) { i, m ->
                    ModelOptionRow(
                        shape = rowShape(i, shown.size),
                        seamed = i > 0,
                        model = m,
                        colors = colors,
                        ui = ui,
                        p = p,
                        onUse = { usingValue = m },
                    )
                }
                item {
                    when {
                        // The no-match note appears only when the filter hides every model. A
                        // provider with no models at all gets the general note instead.
                        shown.isEmpty() && all.isNotEmpty() -> FooterNote(ModelsCopy.FILTER_NO_MATCH)
                        else -> FooterNote(ModelsCopy.ALL_MODELS_NOTE)
                    }
                }
            }
        }
    }

    usingValue?.let { m ->
        val id = m.id
        // The callbacks are remembered per actions and model, so they stay the same object across
        // recompositions while one model is selected. Dismissing clears the selection, which
        // removes the sheet.
        UseAsSheet(
            ui = ui,
            p = p,
            model = id,
            onUse = remember(actions, m) { { role: ModelRole -> actions.use(role, m.id) } },
            onVision = remember(actions, m) { { v: Boolean -> actions.setVision(m.id, v) } },
            onDismiss = remember { { usingValue = null } },
        )
    }
}

/**
 * Rounds only the outer corners of a run of [n] rows, so they read as one card.
 */
private fun rowShape(
    i: Int,
    n: Int,
): RoundedCornerShape {
    // For n = 3, row 0 gets the top corners, row 2 gets the bottom corners and row 1 gets none. A
    // single row (n = 1) gets all four.
    val r = MikaRadius.card
    return RoundedCornerShape(
        topStart = if (i == 0) r else 0.dp,
        topEnd = if (i == 0) r else 0.dp,
        bottomStart = if (i == n - 1) r else 0.dp,
        bottomEnd = if (i == n - 1) r else 0.dp,
    )
}

/*
 * Renders one tappable entry of the models list in Compose, pairing a model's id and tags with
 * pills for the roles passed in.
 */
// Draws a single model row: an optional divider, a tappable line with the
// model id, its tags and role pills, and a chevron.
@Composable
internal fun ModelRow(
    option: ModelOption,
    roles: List<ModelRole>,
    first: Boolean,
    onClick: () -> Unit,
) {
    Column {
        // Only rows after the first get a divider, so dividers sit between rows and never above
        // the top one; it takes the same 16.dp used for the row's horizontal padding.
        if (!first) Hairline(16.dp)
        // Because clickable comes before padding, the padded area is tappable too; the test tag is
        // built from the id, so "abc" gives "model-abc".
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
                .testTag("model-${option.id}").padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The weight lets this column take the width the pills and chevron leave over, so a
            // long id is cut off rather than pushing them aside.
            Column(Modifier.weight(1f)) {
                Text(
                    text = option.id,
                    style = modelIdStyle,
                    color = MikaTheme.colors.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Roles are hidden here because they are drawn as pills at the right.
                Box(Modifier.padding(top = 4.dp)) { Tags(option, showRoles = false, roles = roles) }
            }
            // One pill per role, in list order; an empty list shows none.
            for (role in roles) StatusPill(ModelsCopy.roleName(role), PillTone.Accent)
            RowChevron()
        }
    }
}

/*
 * Shows a modal bottom sheet where the user assigns one provider's model to a role and decides
 * whether it sees images. It reads role and option state from ModelSetupUi through picked, options
 * and rolesOf. Choices leave only through the onUse and onVision callbacks, so the caller owns and
 * updates the state. Picking a role calls onUse and then onDismiss, which closes the sheet after
 * each pick.
 */
/**
 * "Use as…" modal: assign the model to one of the roles (single-select radios), shown for the
 * model the user opened the sheet on. Also holds the per-model "sees images" toggle and a
 * cancel row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun UseAsSheet(
    ui: ModelSetupUi,
    p: Provider,
    model: String,
    onUse: (ModelRole) -> Unit,
    onVision: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val c = MikaTheme.colors
    // With skipPartiallyExpanded set to true, the sheet opens at full height with no half-height
    // stop.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss, sheetState = sheet,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = c.surface,
    ) {
        // The "use-as" tag gives tests a handle on the sheet's content, and navigationBarsPadding
        // keeps the last rows above the system navigation bar.
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 8.dp).testTag("use-as")) {
            // Heading
            Text(
                model, modifier = Modifier.padding(horizontal = 16.dp),
                color = c.ink, maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = modelIdStyle,
            )
            // The subtitle names the provider by its display name from ModelsCopy, not by its id.
            Text(
                ModelsCopy.useAsSubtitle(ModelsCopy.providerName(p)),
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 2.dp, bottom = 6.dp),
                color = c.ink3, style = MikaType.caption,
            )
            // Only the row at index 0 is passed first as true.
            ModelRole.entries.forEachIndexed { i, role ->
                val on = ui.picked(role, p.id, model)
                // A role already held by this provider and model shows IN_USE as its sub line
                // instead of the role's description.
                RadioRow(
                    ModelsCopy.roleName(role), on,
                    onClick = { onUse(role); onDismiss() },
                    sub = if (on) ModelsCopy.IN_USE else ModelsCopy.roleWhat(role), first = i == 0,
                )
            }
            // "Sees images" toggle: lets the user override the bundled capability guess.
            // Shown only for a model found in the provider's option list.
            ui.options(p).firstOrNull { it.id == model }?.let { opt ->
                val onVisionRoles = ModelRole.Vision in ui.rolesOf(p.id, model)
                // The onVisionRoles flag feeds both the toggle value and its note text.
                val sees = ModelOptions.seesImages(
                    opt.capabilities.vision,
                    opt.visionByUser,
                    onVisionRoles,
                )
                // The toggle only reports changes through onVision, and sees is computed again
                // from ui on the next composition.
                ListRow(
                    null,
                    label = ModelsCopy.SEES_IMAGES,
                    note = ModelsCopy.seesNote(opt, onVisionRoles),
                ) { SeesImagesToggle(on = sees, onChange = onVision) }
            }
            // Cancel only dismisses the sheet and leaves roles and options unchanged.
            ListRow(null, label = ModelSetupCopy.CANCEL, labelColor = c.ink2, onClick = onDismiss)
        }
    }
}

/** Model ids are set in monospace so similar names stay apart. */
val modelIdStyle: TextStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontFamily = FontFamily.Monospace)

/** The fixed choices of a role as radio rows; the one the role holds is selected. */
@Composable
fun rolePickerFixedChoices(fixed: List<RoleChoice>, ui: ModelSetupUi, role: ModelRole, actions: RolePickerActions) {
    fixed.forEachIndexed { i, choice ->
        RadioRow(
            label = if (choice == RoleChoice.Off) ModelsCopy.OFF else ModelsCopy.SAME_AS_MAIN,
            selected = ui.choiceOf(role) == choice,
            onClick = { actions.choose(choice) },
            first = i == 0,
            tag = "role-choice-${if (choice == RoleChoice.Off) "off" else "main"}",
        )
    }
}

/** A provider's models as radio rows (at most [PICK_AT_MOST]), then a row to type a name. */
@Composable
fun rolePickerProviderOptions(shown: List<ModelOption>, p: Provider, ui: ModelSetupUi, actions: RolePickerActions, role: ModelRole) {
    val rows = shown.take(PICK_AT_MOST)
    rows.forEachIndexed { i, m ->
        RadioRow(
            label = m.id,
            selected = ui.picked(role, p.id, m.id),
            onClick = { actions.use(p, m.id) },
            first = i == 0,
            labelStyle = modelIdStyle,
            tag = "pick-${m.id}",
        )
    }
    ManualModel(p, ui.manualPick[p.id] ?: ListState.Idle, first = rows.isEmpty()) { actions.manual(p, it) }
}

/** The last card of the picker: add another provider. */
@Composable
fun rolePickerFooter(c: MikaColors, actions: RolePickerActions) {
    ListRow(icon = MikaIcons.plus, title = ModelsCopy.ADD_PROVIDER, first = true, titleColor = c.accent, onClick = actions.addProvider)
}

/** One model of the all-models list: a [ModelRow] on its own piece of the card. */
@Composable
fun ModelOptionRow(
    shape: RoundedCornerShape,
    seamed: Boolean,
    model: ModelOption,
    colors: MikaColors,
    ui: ModelSetupUi,
    p: Provider,
    onUse: () -> Unit,
) {
    Box(Modifier.fillMaxWidth().clip(shape).background(colors.surface)) {
        ModelRow(model, ui.rolesOf(p.id, model.id), first = !seamed, onClick = onUse)
    }
}

/** What a model is known to do, as pills: images, context size and, when asked, its roles. */
@Composable
fun Tags(option: ModelOption, showRoles: Boolean = true, roles: List<ModelRole> = emptyList()) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        if (ModelOptions.seesImages(option.capabilities.vision, option.visionByUser, ModelRole.Vision in roles)) {
            StatusPill(ModelsCopy.SEES_IMAGES, PillTone.Neutral)
        }
        StatusPill("${option.capabilities.contextTokens / 1000}k", PillTone.Neutral)
        if (showRoles) for (role in roles) StatusPill(ModelsCopy.roleName(role), PillTone.Accent)
    }
}

/** The switch of the "sees images" row. */
@Composable
fun SeesImagesToggle(on: Boolean, onChange: (Boolean) -> Unit) {
    MikaSwitch(on, onChange, Modifier.testTag("sees-images"))
}
