/*
 * Decides which apps a run mutes before opening them: only while the mute-target setting is on,
 * only apps that may be muted, and never an app the user has on the main screen. An app that may
 * not be or could not be muted is reported through onTargetTooBig, so the run can warn that it may
 * make sound. The takeover asks it to give an app its sound back or to mute it again.
 */
package com.pelberio.mika.task

class AppMuter(
    private val audio: AudioMute?,
    /** Whether the setting to mute the target app is on. */
    private val targetName: () -> Boolean,
    /** Whether this package may be muted at all. */
    private val packageName: (String) -> Boolean,
    /** Whether the package (of a user, or ours when null) shows on the main screen. */
    private val visibleOnScreen: (String, Int?) -> Boolean,
    private val onTargetTooBig: (String) -> Unit,
) {
    /** Mutes [pkg] before the run opens it, when the setting and the app allow it. */
    fun beforeOpen(pkg: String, user: Int?) {
        if (!targetName()) return
        if (!packageName(pkg)) {
            onTargetTooBig(pkg)
            return
        }
        if (visibleOnScreen(pkg, user)) return
        if (audio?.mute(pkg, user) != true) onTargetTooBig(pkg)
    }

    /** The open did not happen: the app gets its sound back. */
    fun notOpened(pkg: String, user: Int?) {
        audio?.unmute(pkg, user)
    }

    /** The user took the app over with sound off: it counts as opened by the run again. */
    fun opened(pkg: String, user: Int?) = beforeOpen(pkg, user)

    /** Gives the app its sound back for a takeover; false when that failed. */
    fun release(pkg: String, user: Int?): Boolean = unmute(pkg, user)

    /** Gives the app its sound back; false when that failed. */
    fun unmute(pkg: String, user: Int?): Boolean = audio?.unmute(pkg, user) ?: true

    fun muteApp(pkg: String) = beforeOpen(pkg, null)

    fun restoreApp(pkg: String) = notOpened(pkg, null)
}
