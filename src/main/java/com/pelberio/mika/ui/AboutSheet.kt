/*
 * Names each sheet the about screen can show through sheetState.
 */
package com.pelberio.mika.ui

internal enum class AboutSheet {
    Update,
    Changelog,
    Feedback,
    Group,
    Diagnostics,
}
