/*
 * One installed copy of an app: its package and the Android user (profile) it is installed in,
 * so a clone or work-profile copy can be told apart from the main one.
 */
package com.pelberio.mika.core.uistate

data class AppCopy(
    val packageName: String,
    val userId: Int,
)
