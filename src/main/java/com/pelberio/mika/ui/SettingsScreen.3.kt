/*
 * Renders the Advanced settings page as a scaffold with a back action, holding up to three
 * labelled groups of rows and an unlabelled quit card at the end. Each group appears only when its
 * inputs ask for it, and every row click goes back to the caller through a callback.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.PageScaffold

@Composable
fun AdvancedSettingsContent(
    onBack: () -> Unit,
    proxy: String? = null,
    proxyNote: String? = null,
    onOpenProxy: () -> Unit = {},
    webSearch: com.pelberio.mika.settings.WebSearchConfig? = null,
    onOpenWebSearch: () -> Unit = {},
    sandbox: com.pelberio.mika.core.cap.sandbox.SandboxStatus? = null,
    onOpenSandbox: () -> Unit = {},
    showRecovery: Boolean = true,
    onOpenRecovery: () -> Unit = {},
    computerAccess: Boolean? = null,
    onOpenComputerAccess: () -> Unit = {},
    mcpServersCount: Int? = null,
    onOpenMcpServers: () -> Unit = {},
    showRoot: Boolean = false,
    rootCommands: Boolean = false,
    onOpenRoot: () -> Unit = {},
    showDeveloper: Boolean = false,
    onOpenDeveloper: () -> Unit = {},
    onQuit: () -> Unit = {},
) {
    PageScaffold(
        title = stringResource(R.string.settings_advanced),
        onBack = onBack,
    ) {
        // An unsupported sandbox gets no row.
        val sandboxRow = sandbox?.takeIf { it !is SandboxStatus.Unsupported }
        // The Connections group appears when any connection input is present or showRoot is true.
        // rootCommands and proxyNote alone never make it appear, so with sandbox = Unsupported and
        // everything else null or false, the group is hidden.
        if (proxy != null || webSearch != null || sandboxRow != null ||
            computerAccess != null || mcpServersCount != null || showRoot
        ) {
            GroupLabel(stringResource(R.string.settings_connections))
            GroupCard {
                // The arguments are positional, so their order must match the parameter order of
                // connectionsRows.
                connectionsRows(
                    proxy, webSearch, sandboxRow, onOpenSandbox,
                    computerAccess, mcpServersCount,
                    showRoot, rootCommands, onOpenRoot,
                    proxyNote, onOpenProxy, onOpenWebSearch,
                    onOpenComputerAccess, onOpenMcpServers,
                )
            }
        }
        if (showRecovery) {
            GroupLabel(stringResource(R.string.settings_maintenance))
            GroupCard {
                maintenanceRows(onOpenRecovery)
            }
        }
        if (showDeveloper) {
            GroupLabel(stringResource(R.string.settings_developer_group))
            GroupCard {
                developerRows(onOpenDeveloper)
            }
        }
        // The quit card has no label and no condition, so it is always the last card on the page.
        GroupCard {
            quitRows(onQuit)
        }
    }
}
