/*
 * The state of an APK download: its phase and the bytes received out of the total (-1 when the
 * size is not known).
 */
package com.pelberio.mika.about

enum class DownloadPhase { Downloading, Ready, Failed }

data class ApkDownloadState(
    val phase: DownloadPhase,
    val bytes: Long = 0,
    val total: Long = -1,
)
