/*
 * One published release: its version, date, notes, page and, when the release carries one for
 * this device, the APK to download.
 */
package com.pelberio.mika.about

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseInfo(
    val version: String,
    /** The publication day, yyyy-MM-dd. */
    val date: String? = null,
    val notes: String = "",
    val pageUrl: String,
    val apkUrl: String? = null,
)
