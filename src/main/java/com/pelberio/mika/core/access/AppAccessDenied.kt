/*
 * Thrown when an app access rule stops the agent: [code] names the rule (app_blocked,
 * app_access_unavailable, app_access_protected or another code) and [packageName] the app, when
 * known.
 */
package com.pelberio.mika.core.access

class AppAccessDenied(
    val code: String,
    val packageName: String? = null,
) : Exception(if (packageName != null) "$code: $packageName" else code)
