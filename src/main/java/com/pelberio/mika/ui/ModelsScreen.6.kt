/*
 * Renders the account-connection part of a provider detail screen: one composable for the ChatGPT
 * account and one shared by the xAI and OpenRouter accounts. Both read everything from
 * ModelSetupUi and send every tap to a callback in ProviderDetailActions, so they hold no state of
 * their own. Each one draws grouped cards of ListRow entries, then stacks FooterNote lines below
 * them. Which rows and notes appear depends on the account's signedIn flag and on the sign-in
 * progress state. Colours come from MikaTheme.colors.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.theme.MikaTheme

@Composable
private fun ChatGptConnection(
    ui: ModelSetupUi,
    state: ListState,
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
                    text = if (signedIn) "Active" else "Signed out",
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
private fun AccountConnection(
    ui: ModelSetupUi,
    p: Provider,
    state: ListState,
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
                    text = if (signedIn) "Active" else "Signed out",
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
