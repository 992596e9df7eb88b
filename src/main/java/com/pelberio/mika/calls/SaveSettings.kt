package com.pelberio.mika.calls

// Saves the current config with its first two flags switched off.
internal fun CallRuntime.saveSettings(): Boolean = runCatching {
    settings.save(settings.state.value.copy(false, false))
}.isSuccess
