/*
 * Renders the developer settings page from state passed in by the caller and reports every change
 * back through callbacks, so the screen itself holds no state. Speed and experimental switches
 * come from DeveloperSwitches as DevSwitch lists built from one SpeedFlags value. SwitchGroup
 * turns each DevSwitch into a row whose edits return a whole new SpeedFlags through onSpeed. The
 * remote agent MCP, grounding and run stats sections follow, then a footer note.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pelberio.mika.R
import com.pelberio.mika.core.agent.SpeedFlags
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaSwitch
import com.pelberio.mika.ui.components.PageScaffold

/** Developer-only options. */
@Composable
fun DeveloperOptionsScreen(
    speed: SpeedFlags,
    onSpeed: (SpeedFlags) -> Unit,
    onBack: () -> Unit,
    grounding: GroundingSetting? = null,
    onGrounding: (Boolean) -> Unit = {},
    // Opens the run stats page; the row is hidden when null.
    onOpenRunStats: (() -> Unit)? = null,
    // Remote agent MCP switch state and its change handler.
    remoteAgentMcp: Boolean = false,
    onRemoteAgentMcp: (Boolean) -> Unit = {},
) {
    PageScaffold(title = tr(R.string.settings_developer), onBack = onBack) {
        GroupLabel(tr(R.string.dev_speed))
        // Both switch groups share onSpeed, so whichever group is edited, the caller receives a
        // full replacement SpeedFlags rather than a single field.
        SwitchGroup(DeveloperSwitches.speed(speed), onSpeed)
        GroupLabel(tr(R.string.dev_experiments))
        SwitchGroup(DeveloperSwitches.experimental(speed), onSpeed)

        GroupLabel(tr(R.string.dev_remote_agent_mcp))
        GroupCard {
            // Tapping the row sends the negation of the current value, while the switch sends its
            // own new value; both go to onRemoteAgentMcp.
            ListRow(
                null,
                title = tr(R.string.dev_remote_agent_mcp),
                subtitle = tr(R.string.dev_remote_agent_mcp_sub),
                showDivider = true,
                onClick = { onRemoteAgentMcp(!remoteAgentMcp) },
                trailing = { MikaSwitch(remoteAgentMcp, onRemoteAgentMcp, Modifier.testTag("dev-remote-agent-mcp")) },
            )
        }
        // The whole grounding group, label included, is left out when no GroundingSetting is
        // supplied.
        if (grounding != null) {
            // Model-specific verified switch.
            GroupLabel(GroundingCopy.GROUP)
            GroupCard {
                ListRow(
                    null,
                    title = GroundingCopy.TITLE,
                    subtitle = GroundingCopy.subtitle(grounding.model),
                    showDivider = true,
                    onClick = { onGrounding(!grounding.verified) },
                    trailing = {
                        MikaSwitch(
                            checked = grounding.verified,
                            onCheckedChange = onGrounding,
                            modifier = Modifier.testTag("dev-grounding-verified"),
                        )
                    },
                )
            }
        }
        // Run trace settings and the optional run stats entry.
        GroupLabel(tr(R.string.dev_run_log))
        GroupCard {
            TraceSettingsRows()
            // The stats row appears only when a handler is given, and it then sits below the trace
            // rows in the same card.
            if (onOpenRunStats != null) {
                ListRow(
                    null,
                    title = RunMetricsCopy.STATS_TITLE,
                    subtitle = RunMetricsCopy.STATS_SUBTITLE,
                    onClick = onOpenRunStats,
                    trailing = {},
                )
            }
        }

        FooterNote(text = DEVELOPER_NOTE)
    }
}

/**
 * A getter rather than a stored value, so tr runs on every read instead of once at startup.
 */
val DEVELOPER_NOTE: String get() = tr(R.string.dev_note)

@Composable
private fun SwitchGroup(switches: List<DevSwitch>, onSpeed: (SpeedFlags) -> Unit) {
    GroupCard {
        // Only the row at index 0 gets showDivider set to true, so in a two-switch group the
        // divider falls between the two rows.
        switches.forEachIndexed { i, sw ->
            ListRow(
                null,
                title = sw.title,
                subtitle = sw.subtitle,
                showDivider = i == 0,
                onClick = { onSpeed(sw.change(!sw.checked)) },
                trailing = {
                    MikaSwitch(
                        checked = sw.checked,
                        onCheckedChange = { onSpeed(sw.change(it)) },
                        modifier = Modifier.testTag("dev-${sw.id}"),
                    )
                },
            )
        }
    }
}
