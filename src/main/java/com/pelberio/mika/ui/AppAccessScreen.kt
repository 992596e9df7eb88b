/*
 * The app access page: one row per launchable app with two switches, whether Mika may operate it
 * and whether its screen may be shared with the model. The rules live in the AppAccessStore; the
 * app list is read once off the main thread. An unreadable rules file disables every switch.
 */
package com.pelberio.mika.ui

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppAccessCopy {
    val TITLE: String get() = tr(R.string.appaccess_title)
    val SUBTITLE: String get() = tr(R.string.appaccess_subtitle)
    val OPERATE: String get() = tr(R.string.appaccess_operate)
    val SHARE: String get() = tr(R.string.appaccess_share)
    val UNAVAILABLE: String get() = tr(R.string.appaccess_unavailable)
    val NOTE: String get() = tr(R.string.appaccess_note)
}

@Composable
fun AppAccessScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { (context.applicationContext as MikaApp).appAccess }
    val state by store.state.collectAsState()
    var apps by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    LaunchedEffect(Unit) {
        apps = withContext(Dispatchers.IO) {
            val pm = context.packageManager
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            pm.queryIntentActivities(launcher, 0)
                .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
                .filter { it.first != context.packageName }
                .distinctBy { it.first }
                .sortedBy { it.second.lowercase() }
        }
    }
    PageScaffold(title = AppAccessCopy.TITLE, onBack = onBack) {
        if (!state.available) FooterNote(AppAccessCopy.UNAVAILABLE, color = MikaTheme.colors.bad)
        GroupCard {
            apps.forEachIndexed { i, (pkg, label) ->
                val blocked = pkg in state.blocked
                ListRow(
                    icon = null,
                    title = label,
                    subtitle = pkg,
                    first = i == 0,
                    trailing = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(AppAccessCopy.OPERATE, style = MikaType.hint, color = MikaTheme.colors.ink3)
                                MikaSwitch(
                                    checked = !blocked,
                                    onCheckedChange = { store.setBlocked(pkg, !it) },
                                    enabled = state.available,
                                )
                            }
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(AppAccessCopy.SHARE, style = MikaType.hint, color = MikaTheme.colors.ink3)
                                MikaSwitch(
                                    checked = pkg in state.shareable,
                                    onCheckedChange = { store.setShareable(pkg, it) },
                                    enabled = state.available && !blocked,
                                )
                            }
                        }
                    },
                )
            }
        }
        FooterNote(AppAccessCopy.NOTE)
    }
}
