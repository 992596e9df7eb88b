/*
 * Folds the two Telecom mute reports into one value. From Android 14 onMuteStateChanged exists;
 * once it has reported, the legacy audio-state callback is ignored so the two cannot disagree.
 * update() says whether the known mute state changed.
 */
package com.pelberio.mika.calls

internal class TelecomMuteState(private val muteCallbackAvailable: Boolean) {
    enum class Source { LEGACY_AUDIO, MUTE_CALLBACK }
    enum class Update { CHANGED, UNCHANGED, IGNORED_LEGACY }

    /** Null until a report arrived. */
    var value: Boolean? = null
        private set
    private var muteCallbackSeen = false

    fun update(source: Source, muted: Boolean): Update {
        if (source == Source.LEGACY_AUDIO && muteCallbackAvailable && muteCallbackSeen) return Update.IGNORED_LEGACY
        if (source == Source.MUTE_CALLBACK) muteCallbackSeen = true
        if (value == muted) return Update.UNCHANGED
        value = muted
        return Update.CHANGED
    }

    fun reset() {
        value = null
        muteCallbackSeen = false
    }
}
