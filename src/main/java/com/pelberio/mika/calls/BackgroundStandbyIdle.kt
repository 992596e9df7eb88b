package com.pelberio.mika.calls

internal fun isBackgroundStandbyNotStarting(state: CallRuntimeState): Boolean = !state.backgroundStandbyStarting
