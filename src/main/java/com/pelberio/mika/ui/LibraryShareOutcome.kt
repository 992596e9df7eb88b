package com.pelberio.mika.ui

/**
 * The result of a library share action: [shared] counts the rows the action handled, [failed] lists
 * the rows that did not complete.
 */
data class LibraryShareOutcome(val shared: Int, val failed: List<String>)
