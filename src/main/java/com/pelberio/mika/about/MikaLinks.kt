/*
 * The app's outside links: the GitHub project and its new-issue page, which issueUrl opens with
 * the device and build details already filled into the issue body.
 */
package com.pelberio.mika.about

import java.net.URLEncoder

object MikaLinks {
    /** The project repository; update checks read its releases. */
    const val REPO = "https://github.com/example-owner/Mika"

    /** Where feedback is filed as a new issue. */
    const val NEW_ISSUE = "$REPO/issues/new"

    /** The facts filled into an issue so the report names the phone and the build. */
    data class Device(
        val manufacturer: String,
        val model: String,
        val androidRelease: String,
        val api: Int,
        val version: String,
        val commit: String,
    )

    /** The new-issue page with [device] filled into the body, leaving room for the description. */
    fun issueUrl(device: Device): String {
        val body = buildString {
            append("**What happened**\n\n\n")
            append("**Device**\n")
            append("- Phone: ${device.manufacturer} ${device.model}\n")
            append("- Android: ${device.androidRelease} (API ${device.api})\n")
            append("- Mika: ${device.version} (${device.commit})\n")
        }
        return "$NEW_ISSUE?body=" + URLEncoder.encode(body, "UTF-8")
    }
}
