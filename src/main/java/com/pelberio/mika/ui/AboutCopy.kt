/*
 * The words of the About page and its sheets: titles, rows, toasts and notes, plus the trailing
 * value of the update check row (a spinner while checking, a dot and the new version when there
 * is one, otherwise the last result).
 */
package com.pelberio.mika.ui

import com.pelberio.mika.about.CheckStatus
import com.pelberio.mika.about.ReleaseInfo
import com.pelberio.mika.about.UpdateState

object AboutCopy {
    /** The end of the update check row. */
    data class CheckValue(
        val spinner: Boolean = false,
        val dot: Boolean = false,
        val text: String? = null,
        val highlight: Boolean = false,
    )

    const val TITLE = "About"
    const val TAGLINE = "Your phone's own agent"
    const val UPDATE_CHECK = "Check for updates"
    const val CHECK = UPDATE_CHECK
    const val CHECK_SUB = "See whether a newer version is out"
    const val CHECK_SUB_NEW = "A new version is ready"
    const val AUTO_UPDATE = "Automatic updates"
    const val AUTO_UPDATE_SUB = "Download new versions in the background"
    const val CHANGELOG = "What's new"
    const val CHANGELOG_SUB = "Notes of the latest release"
    const val CHANGELOG_EMPTY = "No release notes yet. Check for updates first."
    const val CHANGELOG_ALL = "All releases"
    const val FEEDBACK = "Feedback"
    const val FEEDBACK_SHEET_SUB = "Tell us what went wrong or what you'd like"
    const val FEEDBACK_GITHUB = "Open an issue on GitHub"
    const val FEEDBACK_GITHUB_SUB = "Your device details are filled in"
    const val DIAGNOSTICS = "Diagnostics"
    const val DIAGNOSTICS_SUB = "Copy a report of this phone's setup"
    const val DIAGNOSTICS_COPY = "Copy"
    const val DIAGNOSTICS_COPIED = "Diagnostics copied"
    const val GROUP = "User group"
    const val GROUP_SUB = "Chat with other Mika users"
    const val GROUP_SHEET_TITLE = "Join the user group"
    const val GROUP_SHEET_SUB = "Scan the code in WeChat"
    const val GROUP_HINT = "Long-press the code to save it"
    const val SAVE_QR = "Save to photos"
    const val QR_SAVED = "Saved to photos"
    const val QR_SAVE_FAILED = "Couldn't save the image"
    const val ITEM_LOG = "Release page"
    const val DATA_NOTE = "Your chats, keys and memory stay on this phone."
    const val LICENSE_TITLE = "Open-source licenses"
    const val NO_BROWSER = "No browser to open the link"
    const val OFFLINE_TOAST = "Couldn't reach the update server"
    const val UP_TO_DATE_TOAST = "You're on the latest version"
    const val UPDATE_DOWNLOAD = "Download"
    const val UPDATE_LATER = "Later"
    const val UPDATE_INSTALL = "Install"
    const val UPDATE_RETRY = "Download again"
    const val UPDATE_FAILED = "The download failed."
    const val UPDATE_INSTALL_FAILED = "Couldn't start the installer."

    fun version(name: String): String = "Version $name"

    fun buildLabel(build: String): String = "Build $build"

    fun updateTitle(version: String): String = "Version $version is out"

    fun updateSub(current: String, beta: Boolean, date: String?): String =
        "You have $current" + (if (beta) " Beta" else "") + (date?.let { " · released $it" } ?: "")

    fun downloading(percent: Int?): String = if (percent == null) "Downloading…" else "Downloading… $percent%"

    fun checkValue(status: CheckStatus, update: ReleaseInfo?): CheckValue = when {
        status == CheckStatus.Checking -> CheckValue(spinner = true)
        update != null -> CheckValue(dot = true, text = update.version, highlight = true)
        status == CheckStatus.Failed -> CheckValue(text = "Offline")
        status == CheckStatus.Done -> CheckValue(text = "Up to date")
        else -> CheckValue()
    }

    fun checkValue(update: UpdateState): CheckValue = checkValue(update.status, update.update)

    /** Whether the drawer marks the About entry: a newer release is known. */
    fun drawerDot(update: UpdateState): Boolean = update.hasUpdate
}
