/*
 * Keeps the chat selection a subset of the chats that are still selectable.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.MutableState

/** Drops selected chats that are no longer selectable. */
internal fun pruneChatSelection(
    selectableIds: Set<String>,
    selectedState: MutableState<Set<String>>,
) {
    // An empty selectable set clears the whole selection.
    selectedState.value = selectedState.value.intersect(selectableIds)
}
