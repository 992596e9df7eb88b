/*
 * Shows a centered modal panel with two tabs, one listing personal tasks and one showing memory
 * content, and closes it when the user taps outside the panel. The composable keeps the selected
 * tab in saveable state. It records the panel's on-screen bounds on every layout pass so that a
 * tap detector on the full-screen backdrop can test each tap against the panel's rounded outline.
 * The header row splits its width evenly among the tabs. The body is height-capped per tab and
 * swaps its content when the tab changes.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelberio.mika.core.personal.PersonalTask
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.ui.components.ActivitySizedDialog
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaSpace
import com.pelberio.mika.ui.theme.MikaTheme

/**
 * Declaration order sets the left-to-right order of the tabs, and the entry count divides the
 * header width into equal tab slots.
 */
private enum class PersonalProfileTab {
    Tasks,
    Memory,
}

@Composable
private fun PersonalProfileDialog(
    tasks: List<PersonalTask>,
    memoryRuntime: MemoryRuntime,
    onDismiss: () -> Unit,
    onTask: (PersonalTask) -> Unit,
) {
    val colors: MikaColors = MikaTheme.colors
    // The choice is saved through rememberSaveable, so the selected tab survives configuration
    // changes and process recreation, and the dialog always opens on Tasks.
    var activeTab by rememberSaveable { mutableStateOf(PersonalProfileTab.Tasks) }
    // The pointerInput block below restarts only when radius changes. Reading onDismiss through
    // this updated state lets a running tap detector call the newest callback without being
    // restarted.
    val dismiss by rememberUpdatedState(onDismiss)
    // Rect.Zero has no area, so until the panel reports its first position any tap counts as
    // outside and dismisses the dialog.
    var panelBounds by remember { mutableStateOf(Rect.Zero) }
    val corner = 28.dp
    val shape = RoundedCornerShape(corner)
    val density = LocalDensity.current
    // The corner is converted to pixels so the hit-test outline matches the drawn 28dp shape,
    // which is measured in pixel coordinates.
    val radius = with(density) { CornerRadius(corner.toPx()) }
    // The Memory tab gets a taller cap, 520dp against 300dp for Tasks, and switching tabs changes
    // the panel height.
    val maxContentHeight = if (activeTab == PersonalProfileTab.Tasks) 300.dp else 520.dp
    ActivitySizedDialog(onDismiss, false) { safeArea ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                // Taps that land outside the rounded panel close the dialog.
                .pointerInput(radius) {
                    // Every tap on the backdrop is tested here, including taps on the panel
                    // itself. Only taps outside the rounded rectangle dismiss, so taps near the
                    // square corners outside the curve also close the dialog.
                    detectTapGestures { offset ->
                        if (!RoundRect(panelBounds, radius).contains(offset)) {
                            dismiss()
                        }
                    }
                }
                .then(safeArea)
                .padding(MikaSpace.S12),
            contentAlignment = Alignment.Center,
        ) {
            // The panel caps its width at 560dp and rises with the keyboard through imePadding.
            // Its reported bounds feed the outside-tap test above.
            Surface(
                modifier = Modifier
                    .wrapContentHeight()
                    .imePadding()
                    .fillMaxWidth()
                    .widthIn(max = 560.dp)
                    .onGloballyPositioned { panelBounds = it.boundsInRoot() }
                    .clickable(enabled = false) { },
                shape = shape,
                color = colors.surface,
                contentColor = colors.textPrimary,
                tonalElevation = 9.dp,
            ) {
                Column(modifier = Modifier.padding(MikaSpace.S14), verticalArrangement = Arrangement.spacedBy(MikaSpace.S10)) {
                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The header width is split equally among the tabs. For a 400dp header
                        // each tab gets 200dp, which leaves 0dp for the two weighted side boxes.
                        val tabSlotWidth = maxWidth / PersonalProfileTab.values().size
                        // The row is 44dp tall, but each tab column is only as tall as its label
                        // pill. Taps in the row above or below a tab therefore fall through to
                        // this handler and dismiss the dialog.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(44.dp)
                                .clickable { onDismiss() },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(modifier = Modifier.weight(1f).fillMaxHeight().clickable { onDismiss() })
                            PersonalProfileTab.values().forEach { tab ->
                                val selected = tab == activeTab
                                // The whole slot is clickable, not just the pill, so any tap
                                // across the slot width switches to that tab.
                                Column(
                                    modifier = Modifier
                                        .width(tabSlotWidth)
                                        .clickable { activeTab = tab },
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Text(
                                        text = tab.label,
                                        style = MaterialTheme.typography.titleSmall.copy(
                                            fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Bold,
                                        ),
                                        color = if (selected) colors.textOnAccent else colors.textPrimary,
                                        maxLines = 1,
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(999.dp))
                                            .border(1.dp, colors.primary.copy(alpha = if (selected) 0.28f else 0.12f), RoundedCornerShape(999.dp))
                                            .background(if (selected) colors.primary.copy(alpha = 0.86f) else colors.background.copy(alpha = 0.58f))
                                            .padding(horizontal = 12.dp, vertical = 8.dp),
                                    )
                                }
                            }
                            Box(modifier = Modifier.weight(1f).fillMaxHeight().clickable { onDismiss() })
                        }
                    }
                    // The cap bounds the content height. Whether content taller than the cap
                    // scrolls is up to the tab content itself.
                    Box(modifier = Modifier.heightIn(max = maxContentHeight)) {
                        when (activeTab) {
                            PersonalProfileTab.Tasks -> PersonalTasksTabContent(tasks = tasks, onTask = onTask)
                            // Memory content receives the dismiss callback, so it can close the
                            // whole dialog. Task content reports taps only through onTask.
                            PersonalProfileTab.Memory -> MemoryCenterDialogContent(runtime = memoryRuntime, onDismiss = onDismiss)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The when expression is exhaustive, so a new tab entry will not compile until it is given a label
 * here.
 */
private val PersonalProfileTab.label: String
    get() = when (this) {
        PersonalProfileTab.Tasks -> "任务"
        PersonalProfileTab.Memory -> "记忆"
    }
