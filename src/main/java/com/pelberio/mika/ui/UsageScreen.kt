/*
 * The usage page under Models: the tokens the usage ledger counted on this phone, as totals for
 * today and all time, per day (newest first) and per provider model, then a link to each
 * activated provider's own usage or billing page, which opens in the browser.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.core.usage.UsageLedger
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.ui.components.EmptyNote
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun UsageScreen(
    usage: UsageLedger,
    store: ProviderStore,
    back: () -> Unit,
    openBilling: (String) -> Unit,
) {
    val providers by store.providers.collectAsState()
    // The ledger file is read off the main thread; the page shows nothing until it is in.
    val entries by produceState<List<UsageLedger.Entry>?>(null, usage) {
        value = withContext(Dispatchers.IO) { usage.entries() }
    }
    val names = providers.associate { it.id to ModelsCopy.providerName(it) }
    PageScaffold(title = ModelsCopy.USAGE, onBack = back) {
        val all = entries ?: return@PageScaffold
        if (all.isEmpty()) {
            EmptyNote(NONE)
        } else {
            val today = LocalDate.now().toString()
            GroupCard {
                ListRow(title = TODAY, first = true, value = tokens(all.filter { it.day == today }))
                ListRow(title = ALL_TIME, value = tokens(all))
            }
            GroupLabel(PER_DAY)
            GroupCard {
                all.groupBy { it.day }.toSortedMap(reverseOrder()).entries.forEachIndexed { i, (day, list) ->
                    ListRow(title = day, subtitle = line(list), first = i == 0, value = tokens(list))
                }
            }
            GroupLabel(PER_MODEL)
            GroupCard {
                all.groupBy { it.providerId to it.model }.entries
                    .sortedByDescending { (_, list) -> list.sumOf { it.inputTokens + it.outputTokens } }
                    .forEachIndexed { i, (key, list) ->
                        val provider = names[key.first] ?: key.first
                        ListRow(title = key.second, subtitle = "$provider · " + line(list), first = i == 0, value = tokens(list))
                    }
            }
        }
        val billed = providers.mapNotNull { p -> billingUrl(p.kind)?.let { ModelsCopy.providerName(p) to it } }
        if (billed.isNotEmpty()) {
            GroupLabel(BILLING)
            GroupCard {
                billed.forEachIndexed { i, (name, url) ->
                    ListRow(title = name, first = i == 0, onClick = { openBilling(url) }, trailing = {
                        Icon(MikaIcons.external, contentDescription = null, modifier = Modifier.size(15.dp), tint = MikaTheme.colors.ink3)
                    })
                }
            }
        }
        FooterNote(NOTE)
    }
}

/** The total tokens of [list] in short form. */
private fun tokens(list: List<UsageLedger.Entry>): String =
    UsageCopy.tokens(list.sumOf { it.inputTokens + it.outputTokens })

/** Calls, then input and output tokens of [list]. */
private fun line(list: List<UsageLedger.Entry>): String =
    tr(
        R.string.usage_line,
        list.sumOf { it.calls }, UsageCopy.tokens(list.sumOf { it.inputTokens }),
        UsageCopy.tokens(list.sumOf { it.outputTokens }),
    )

/** The provider's own usage or billing page; none for an endpoint Mika does not know. */
private fun billingUrl(kind: ProviderConfig.Kind): String? = when (kind) {
    ProviderConfig.Kind.OpenAi -> "https://platform.openai.com/usage"
    ProviderConfig.Kind.OpenRouter -> "https://openrouter.ai/settings/credits"
    ProviderConfig.Kind.Xai -> "https://console.x.ai"
    ProviderConfig.Kind.DeepSeek -> "https://platform.deepseek.com/usage"
    ProviderConfig.Kind.ChatGpt -> "https://chatgpt.com/#settings"
    ProviderConfig.Kind.Custom -> null
}

private val NONE get() = tr(R.string.usage_none)
private val TODAY get() = tr(R.string.usage_today)
private val ALL_TIME get() = tr(R.string.usage_all_time)
private val PER_DAY get() = tr(R.string.usage_per_day)
private val PER_MODEL get() = tr(R.string.usage_per_model)
private val BILLING get() = tr(R.string.usage_billing)
private val NOTE get() = tr(R.string.usage_note)
