/*
 * Draws the personal-profile dialog panel as a class whose instance is called like a composable
 * inside a BoxWithConstraints, and adapts padding, header layout and tab icons to the space and
 * font scale it gets. Each layout pass writes the panel's root-relative bounds into a MutableState
 * owned by the caller, so the caller can read where the panel sits. A second caller-owned
 * MutableState holds the current tab, which selects the body: the task list, newest entry first,
 * or the memory and skills views. Both of those views are fed by one memory view model, and a
 * spinner shows while that model is still null.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.pelberio.mika.core.personal.PersonalTask
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.components.MikaLogo
import com.pelberio.mika.ui.components.cardSurface
import com.pelberio.mika.ui.theme.MikaColors
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaSpace
import com.pelberio.mika.ui.theme.MikaType

/**
 * Only panelBounds and tab are written here, and both belong to the caller, so changes are visible
 * outside. The task list, callbacks, runtime and size limits are read-only inputs taken as they
 * were at construction.
 */
internal class PersonalProfileDialogContent(
    private val density: Density,
    private val colors: MikaColors,
    private val shape: RoundedCornerShape,
    private val panelBounds: MutableState<Rect?>,
    private val tab: MutableState<PersonalProfileTab>,
    private val maxContentHeight: Dp,
    private val onDismiss: () -> Unit,
    private val tasks: List<PersonalTask>,
    private val onTask: (PersonalTask) -> Unit,
    private val memoryRuntime: MemoryRuntime,
) {
    /**
     * Being an operator, the instance can be called as content(this) from a BoxWithConstraints
     * body. The scope's maxWidth and maxHeight are read on every recomposition, so a resize
     * re-evaluates both compact flags.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Below 360.dp of height the layout tightens. At 320.dp the vertical padding drops from
        // s16 to s12, the section spacing drops from s12 to s8, and the header becomes one row.
        val compactHeight = scope.maxHeight < 360.dp
        // Tab icons are hidden on narrow panels or with large font scaling.
        val compactWidth = scope.maxWidth < 284.dp || density.fontScale > 1.6f
        // The width is capped at 460.dp before any other step. onGloballyPositioned sits ahead of
        // the padding, so the reported rectangle covers the whole card and not only its padded
        // inside. The callback is remembered, so the modifier gets the same lambda instance on
        // each recomposition.
        Column(
            modifier =
                Modifier.widthIn(
                    max = 460.dp,
                )
                    .fillMaxWidth()
                    .onGloballyPositioned(
                        remember {
                            { coordinates: LayoutCoordinates ->
                                panelBounds.value = coordinates.boundsInRoot()
                            }
                        },
                    )
                    .cardSurface(
                        colors,
                        shape,
                    )
                    .clip(shape = shape)
                    .testTag(tag = "personal-profile-dialog")
                    .padding(
                        horizontal = MikaSpace.s12,
                        vertical = if (compactHeight) MikaSpace.s12 else MikaSpace.s16,
                    ),
            verticalArrangement = Arrangement.spacedBy(if (compactHeight) MikaSpace.s8 else MikaSpace.s12),
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The 40.dp side padding keeps the centred logo and title clear of the close
                // button, which shares this Box at TopEnd.
                if (compactHeight) {
                    Row(
                        modifier = Modifier.align(alignment = Alignment.Center).padding(horizontal = 40.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(MikaSpace.s8),
                    ) {
                        MikaLogo(
                            size = 36.dp,
                            cornerRadius = 18.dp,
                        )
                        Text(
                            text = "Mika",
                            color = colors.ink,
                            maxLines = 1,
                            style = MikaType.title,
                        )
                    }
                } else {
                    // With enough height the logo is stacked above the title, starting s4 below
                    // the top edge.
                    Column(
                        modifier =
                            Modifier.align(
                                alignment = Alignment.TopCenter,
                            )
                                .padding(top = MikaSpace.s4),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        MikaLogo(
                            size = 52.dp,
                            cornerRadius = 26.dp,
                        )
                        Text(
                            text = "Mika",
                            modifier = Modifier.padding(top = MikaSpace.s8),
                            color = colors.ink,
                            style = MikaType.title,
                        )
                    }
                }
                // This Box comes after the header in the same parent, so the close button draws
                // above the header and is not pushed aside by it. Tapping the button calls
                // onDismiss directly.
                Box(
                    modifier = Modifier.align(alignment = Alignment.TopEnd),
                ) {
                    BarIconButton(
                        icon = MikaIcons.close,
                        contentDescription = "关闭",
                        onClick = onDismiss,
                    )
                }
            }
            // The lambda below names its own parameter selectedTab, which shadows this local. It
            // stores the tab the user just picked, not this snapshot.
            val selectedTab = tab.value
            PersonalProfileTabs(
                selected = selectedTab,
                showIcons = !compactWidth,
                onSelect =
                    remember(tab) {
                        {
                                selectedTab:
                                PersonalProfileTab,
                            ->
                            tab.value = selectedTab
                        }
                    },
            )
            // The body is held between 136.dp and maxContentHeight. The empty-task message and the
            // spinner therefore still get room, and longer content has to scroll inside the upper
            // limit.
            Box(
                modifier =
                    Modifier.fillMaxWidth().heightIn(
                        min = 136.dp,
                        max = maxContentHeight,
                    ),
            ) {
                // Only the Tasks tab reads the tasks list. Every other tab goes through the memory
                // view model.
                if (tab.value ==
                    PersonalProfileTab.Tasks
                ) {
                    if (tasks.isEmpty()) {
                        Text(
                            text = "还没有任务。",
                            modifier =
                                Modifier.align(
                                    alignment = Alignment.Center,
                                ),
                            color = colors.ink2,
                            style = MikaType.body,
                        )
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth(),
                            contentPadding =
                                PaddingValues(
                                    horizontal = 6.dp,
                                    vertical = MikaSpace.s8,
                                ),
                            verticalArrangement = Arrangement.spacedBy(MikaSpace.s12),
                        ) {
                            // Newest tasks first.
                            val items = tasks.asReversed()
                            // Items are keyed by task id, so a row keeps its item state when new
                            // tasks shift the indices. Duplicate ids would break this, because
                            // LazyColumn rejects repeated keys. For tasks [a, b, c], index 0 is c.
                            items(
                                count = items.size,
                                key =
                                    {
                                            index: Int,
                                        ->
                                        items.get(index = index).id
                                    },
                            ) {
                                    index: Int,
                                ->
                                val task = items.get(index = index)
                                // Each row's callback captures its own task, so a tap reports that
                                // row's task and not one looked up by index later.
                                PersonalTaskCard(
                                    task = task,
                                    onClick =
                                        {
                                            onTask(task)
                                        },
                                )
                            }
                        }
                    }
                } else {
                    // The Memory and Skills tabs share one view model, taken from the state
                    // returned for memoryRuntime. While that state is null, only the spinner is
                    // shown.
                    val memoryViewModel: MemoryViewModel? =
                        rememberMemoryViewModel(
                            memoryRuntime,
                        ).value
                    if (memoryViewModel == null) {
                        CircularProgressIndicator(
                            modifier =
                                Modifier.align(
                                    alignment = Alignment.Center,
                                )
                                    .size(24.dp),
                        )
                    } else {
                        // Collecting the ui flow as state recomposes this branch on each emission.
                        // Entries, skills and the message therefore always come from the same
                        // snapshot.
                        val memoryUi by memoryViewModel.ui.collectAsState()
                        // Keyed by tab so each tab gets its own scroll state.
                        key(tab.value) {
                            // verticalScroll sits inside the height-limited Box, so long memory or
                            // skill lists scroll within maxContentHeight instead of growing the
                            // dialog.
                            Column(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .verticalScroll(
                                            state = rememberScrollState(),
                                        ).padding(horizontal = 6.dp, vertical = MikaSpace.s8),
                            ) {
                                // The Memory tab shows entries. Any other tab that reaches here
                                // shows two SkillsSection blocks built from the same skills list,
                                // which differ only in their boolean argument.
                                if (tab.value ==
                                    PersonalProfileTab.Memory
                                ) {
                                    MemoryEntries(
                                        memoryViewModel,
                                        memoryUi,
                                        false,
                                    )
                                } else {
                                    SkillsSection(
                                        memoryViewModel,
                                        memoryUi.skills,
                                        false,
                                    )
                                    SkillsSection(
                                        memoryViewModel,
                                        memoryUi.skills,
                                        true,
                                    )
                                }
                            }
                        }
                        // The message is a later child of the body Box, so it layers over the
                        // scrolling column. It is also outside the keyed block, so switching
                        // between the Memory and Skills tabs does not recreate it.
                        MemoryMessage(
                            memoryViewModel,
                            memoryUi
                                .message,
                        )
                    }
                }
            }
        }
    }
}
