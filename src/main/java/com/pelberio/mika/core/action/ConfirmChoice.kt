/*
 * The user's answer to a confirmation request: Once approves the one pending step, Deny declines
 * it.
 */
package com.pelberio.mika.core.action

enum class ConfirmChoice { Once, Deny }
