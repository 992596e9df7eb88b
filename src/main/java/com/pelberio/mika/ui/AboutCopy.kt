/*
 * The words of the About page and its sheets: titles, rows, toasts and notes, plus the trailing
 * value of the update check row (a spinner while checking, a dot and the new version when there
 * is one, otherwise the last result).
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.about.CheckStatus
import com.pelberio.mika.about.ReleaseInfo
import com.pelberio.mika.about.UpdateState
import com.pelberio.mika.i18n.tr

/**
 * Every value here is a getter that looks its text up through tr on each read, so nothing is
 * stored when the object is first used.
 */
object AboutCopy {
    /** The end of the update check row. */
    data class CheckValue(
        val spinner: Boolean = false,
        val dot: Boolean = false,
        val text: String? = null,
        val highlight: Boolean = false,
    )

    val TITLE: String get() = tr(R.string.about_title)
    val TAGLINE: String get() = tr(R.string.about_tagline)
    val UPDATE_CHECK: String get() = tr(R.string.about_check)
    /**
     * CHECK reads UPDATE_CHECK, so both names always return the same about_check text.
     */
    val CHECK: String get() = UPDATE_CHECK
    val CHECK_SUB: String get() = tr(R.string.about_check_sub)
    val CHECK_SUB_NEW: String get() = tr(R.string.about_check_sub_new)
    val AUTO_UPDATE: String get() = tr(R.string.about_auto_update)
    val AUTO_UPDATE_SUB: String get() = tr(R.string.about_auto_update_sub)
    val CHANGELOG: String get() = tr(R.string.about_changelog)
    val CHANGELOG_SUB: String get() = tr(R.string.about_changelog_sub)
    val CHANGELOG_EMPTY: String get() = tr(R.string.about_changelog_empty)
    val CHANGELOG_ALL: String get() = tr(R.string.about_changelog_all)
    val FEEDBACK: String get() = tr(R.string.about_feedback)
    val FEEDBACK_SHEET_SUB: String get() = tr(R.string.about_feedback_sheet_sub)
    val FEEDBACK_GITHUB: String get() = tr(R.string.about_feedback_github)
    val FEEDBACK_GITHUB_SUB: String get() = tr(R.string.about_feedback_github_sub)
    val DIAGNOSTICS: String get() = tr(R.string.about_diagnostics)
    val DIAGNOSTICS_SUB: String get() = tr(R.string.about_diagnostics_sub)
    val DIAGNOSTICS_COPY: String get() = tr(R.string.about_diagnostics_copy)
    val DIAGNOSTICS_COPIED: String get() = tr(R.string.about_diagnostics_copied)
    val GROUP: String get() = tr(R.string.about_group)
    val GROUP_SUB: String get() = tr(R.string.about_group_sub)
    val GROUP_SHEET_TITLE: String get() = tr(R.string.about_group_sheet_title)
    val GROUP_SHEET_SUB: String get() = tr(R.string.about_group_sheet_sub)
    val GROUP_HINT: String get() = tr(R.string.about_group_hint)
    val SAVE_QR: String get() = tr(R.string.about_save_qr)
    val QR_SAVED: String get() = tr(R.string.about_qr_saved)
    val QR_SAVE_FAILED: String get() = tr(R.string.about_qr_save_failed)
    /**
     * ITEM_LOG reads the about_release_page string.
     */
    val ITEM_LOG: String get() = tr(R.string.about_release_page)
    val DATA_NOTE: String get() = tr(R.string.about_data_note)
    val LICENSE_TITLE: String get() = tr(R.string.about_licenses_title)
    val NO_BROWSER: String get() = tr(R.string.about_no_browser)
    val OFFLINE_TOAST: String get() = tr(R.string.about_offline_toast)
    val UP_TO_DATE_TOAST: String get() = tr(R.string.about_up_to_date_toast)
    val UPDATE_DOWNLOAD: String get() = tr(R.string.about_update_download)
    val UPDATE_LATER: String get() = tr(R.string.about_update_later)
    val UPDATE_INSTALL: String get() = tr(R.string.about_update_install)
    val UPDATE_RETRY: String get() = tr(R.string.about_update_retry)
    val UPDATE_FAILED: String get() = tr(R.string.about_update_failed)
    val UPDATE_INSTALL_FAILED: String get() = tr(R.string.about_update_install_failed)

    /**
     * version, buildLabel and updateTitle each pass their single argument into one formatted
     * string.
     */
    fun version(name: String): String = tr(R.string.about_version, name)

    fun buildLabel(build: String): String = tr(R.string.about_build, build)

    fun updateTitle(version: String): String = tr(R.string.about_update_title, version)

    /**
     * The first part picks the beta or normal subtitle, formatted with current. The released note
     * is appended only for a non-null date; a null date appends an empty string. For example, beta
     * = true and date = null gives only the beta subtitle.
     */
    fun updateSub(current: String, beta: Boolean, date: String?): String =
        tr(if (beta) R.string.about_update_sub_beta else R.string.about_update_sub, current) +
            (date?.let { tr(R.string.about_update_released, it) } ?: "")

    /**
     * A null percent picks the plain downloading text. Any number, 0 included, picks the percent
     * form; for example, 40 is passed into that string.
     */
    fun downloading(percent: Int?): String = if (percent == null) tr(R.string.about_downloading) else tr(R.string.about_downloading_percent, percent)

    /**
     * Cases are tried in order. Checking wins even while a release is already known. A known
     * update comes before Failed, so a failed recheck with an update in hand still shows the dot,
     * the version and the highlight. Failed or Done with no update show only text. Any other
     * status gives an empty CheckValue, so the row has no trailing content.
     */
    fun checkValue(status: CheckStatus, update: ReleaseInfo?): CheckValue = when {
        status == CheckStatus.Checking -> CheckValue(spinner = true)
        update != null -> CheckValue(dot = true, text = update.version, highlight = true)
        status == CheckStatus.Failed -> CheckValue(text = tr(R.string.about_check_offline))
        status == CheckStatus.Done -> CheckValue(text = tr(R.string.about_check_up_to_date))
        else -> CheckValue()
    }

    /**
     * The UpdateState overload only unpacks status and update and runs the same case order.
     */
    fun checkValue(update: UpdateState): CheckValue = checkValue(update.status, update.update)

    /** Whether the drawer marks the About entry: a newer release is known. */
    fun drawerDot(update: UpdateState): Boolean = update.hasUpdate
}
