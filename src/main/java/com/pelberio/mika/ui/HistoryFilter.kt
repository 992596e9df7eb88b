/*
 * The call history's status filter: every record, only the open ones or only the handled ones,
 * each with the string resource for its chip.
 */
package com.pelberio.mika.ui

import androidx.annotation.StringRes
import com.pelberio.mika.R

internal enum class HistoryFilter(@StringRes val labelRes: Int) {
    ALL(R.string.file_library_all),
    OPEN(R.string.calls_history_open),
    DONE(R.string.calls_history_done),
}
