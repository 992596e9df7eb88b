/*
 * The WeChat settings page: where the channel stands, the bot account it is bound to, the switch
 * that pauses or resumes it, and unbinding. Without an account it offers a form for the bot's id,
 * token and the owner's WeChat user id; binding stores them encrypted through WechatStore and
 * starts polling. Changes go to the store first and then start or stop the runtime.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.wechat.WechatAccount
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.InputRow
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.SubPage
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import com.pelberio.mika.wechat.WechatRuntime

/**
 * Draws one of two layouts, decided by whether an account is held. Runtime state comes from the
 * wechat.state flow, and the account and enabled flag come from the store. Every action writes the
 * store first, then updates the local state that picks the layout, then starts or stops the
 * runtime.
 */
@Composable
fun WechatSettingsScreen(wechat: WechatRuntime, onBack: () -> Unit) {
    val c = MikaTheme.colors
    // Collecting the flow means the page recomposes each time the runtime reports a new state, so
    // the status row stays current.
    val state by wechat.state.collectAsState()
    // The store is read once; this page is the only place that changes it.
    var account by remember { mutableStateOf(wechat.store.account()) }
    // Read once, like the account. The switch handler writes the store and this copy together, so
    // the switch shows what was stored.
    var enabled by remember { mutableStateOf(wechat.store.enabled()) }
    // The three form fields exist only in this composition and always start empty; nothing from
    // the store fills them in.
    var botId by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("") }
    var ownerId by remember { mutableStateOf("") }
    SubPage(title = stringResource(R.string.wechat_title), onBack = onBack) {
        Text(
            stringResource(R.string.wechat_settings_sub),
            Modifier.padding(top = 4.dp, bottom = 12.dp),
            color = c.ink2,
            style = MikaType.body,
        )
        GroupCard {
            // The status label gets both the runtime state and whether an account is held.
            // Unbinding sets account to null, so the label changes in the same recomposition.
            ListRow(title = WECHAT_STATUS, first = true) { RowValue(wechatStateLabel(state, account != null)) }
        }
        // The delegated var is copied into a local val because Kotlin cannot smart-cast a `by`
        // property; this lets the bound branch use bound.botId without a null check.
        val bound = account
        if (bound != null) {
            GroupCard(Modifier.padding(top = 12.dp)) {
                ListRow(title = WECHAT_BOT, first = true) { RowValue(bound.botId) }
                ListRow(title = WECHAT_ENABLED) {
                    // The handler saves the flag first, then mirrors it into enabled so the switch
                    // redraws, then starts or stops the runtime to match.
                    MikaSwitch(
                        enabled,
                        { on ->
                            wechat.store.setEnabled(on)
                            enabled = on
                            if (on) wechat.ensureRunning() else wechat.stop()
                        },
                        Modifier.testTag("wechat-enabled"),
                    )
                }
            }
            GroupCard(Modifier.padding(top = 12.dp)) {
                // Clears the stored binding and stops the runtime. Setting account to null then
                // switches the page to the bind form.
                ListRow(
                    title = WECHAT_UNBIND,
                    first = true,
                    titleColor = c.bad,
                    onClick = {
                        wechat.store.unbind()
                        wechat.stop()
                        account = null
                    },
                )
            }
            FooterNote(WECHAT_UNBIND_NOTE, Modifier.padding(top = 8.dp))
        } else {
            GroupLabel(WECHAT_BIND_LABEL)
            GroupCard {
                InputRow(stringResource(R.string.wechat_bot_id), botId, { botId = it }, WECHAT_FROM_BOT, first = true, labelWidth = 96.dp, modifier = Modifier.testTag("wechat-bot-id"))
                // The token field is marked secret. It is the only field cleared after a
                // successful bind.
                InputRow(stringResource(R.string.wechat_token), token, { token = it }, WECHAT_FROM_BOT, secret = true, labelWidth = 96.dp, modifier = Modifier.testTag("wechat-token"))
                InputRow(stringResource(R.string.wechat_owner_id), ownerId, { ownerId = it }, WECHAT_OWNER_HINT, labelWidth = 96.dp, modifier = Modifier.testTag("wechat-owner"))
            }
            // The button is enabled only when all three fields have a non-blank character. Values
            // are trimmed before they are stored: "  42 " is saved as "42", and a field of only
            // spaces keeps the button disabled. After binding, only the token is cleared, and then
            // polling starts.
            MikaButton(
                WECHAT_BIND,
                onClick = {
                    val next = WechatAccount(botId.trim(), token.trim(), ownerId.trim())
                    wechat.store.bind(next)
                    account = next
                    token = ""
                    wechat.ensureRunning()
                },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp).testTag("wechat-bind"),
                enabled = botId.isNotBlank() && token.isNotBlank() && ownerId.isNotBlank(),
            )
            FooterNote(WECHAT_BIND_NOTE, Modifier.padding(top = 8.dp))
        }
    }
}

/**
 * Each of these getters calls tr on every read instead of keeping one result from when the file
 * was first loaded.
 */
private val WECHAT_STATUS get() = tr(R.string.wechat_status)
private val WECHAT_BOT get() = tr(R.string.wechat_bot)
private val WECHAT_ENABLED get() = tr(R.string.wechat_enabled)
private val WECHAT_UNBIND get() = tr(R.string.wechat_unbind)
private val WECHAT_UNBIND_NOTE get() = tr(R.string.wechat_unbind_note)
private val WECHAT_BIND_LABEL get() = tr(R.string.wechat_bind_label)
private val WECHAT_BIND get() = tr(R.string.wechat_bind)
private val WECHAT_FROM_BOT get() = tr(R.string.wechat_from_bot)
private val WECHAT_OWNER_HINT get() = tr(R.string.wechat_owner_hint)
private val WECHAT_BIND_NOTE get() = tr(R.string.wechat_bind_note)
