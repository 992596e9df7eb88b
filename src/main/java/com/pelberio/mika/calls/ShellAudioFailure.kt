package com.pelberio.mika.calls

internal fun shellAudioFailure(work: CallRuntime.Work): String? {
    val helper = work.audioHelper ?: return null
    // If reading the stats throws, the result is null rather than a diagnostic.
    val stats = runCatching { helper.callAudioStats(work.audioOwner) }.getOrNull() ?: return null
    return if (!stats.getBoolean("active")) shellAudioStopDiagnostic(stats.getString("reason")) else null
}
