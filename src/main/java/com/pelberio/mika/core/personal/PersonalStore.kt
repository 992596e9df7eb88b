/*
 * Where the personal chat keeps its state. update is the only writer and applies each change to
 * the latest value as one step.
 */
package com.pelberio.mika.core.personal

import kotlinx.coroutines.flow.StateFlow

interface PersonalStore {
    val state: StateFlow<PersonalState>

    fun update(change: (PersonalState) -> PersonalState)
}
