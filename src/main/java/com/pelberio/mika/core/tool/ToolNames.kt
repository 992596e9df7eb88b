/*
 * Shared name patterns and the takeover reason table: PAGE_REF_RE matches element refs such as
 * @e3, PACKAGE_NAME_RE an Android package name, TAKEOVER_REASONS the reasons a task may hand the
 * phone to the user for, and TAKEOVER_REASON_ALIASES maps the common other spellings onto them.
 */
package com.pelberio.mika.core.tool

/** An element ref from a snapshot: `@e` and a number. */
val PAGE_REF_RE = Regex("@e\\d+")

/** An Android package name, e.g. `com.example.app`. */
val PACKAGE_NAME_RE = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")

/** Why the user is asked to take over. */
val TAKEOVER_REASONS = listOf("payment", "login", "captcha", "decision", "other")

/** Other spellings of the takeover reasons. */
val TAKEOVER_REASON_ALIASES = mapOf(
    "pay" to "payment",
    "checkout" to "payment",
    "sign_in" to "login",
    "signin" to "login",
    "verification" to "captcha",
    "verify" to "captcha",
    "choice" to "decision",
)
