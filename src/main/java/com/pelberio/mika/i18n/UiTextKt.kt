/*
 * Top-level string lookups delegate to UiText's source and throw if none is set; uiLocale parses
 * the locale tag that the ui_locale string holds.
 */
@file:JvmName("UiTextKt")

package com.pelberio.mika.i18n

import com.pelberio.mika.R
import java.util.Locale

fun tr(id: Int, vararg args: Any): String = UiText.require().string(id, *args)

fun trPlural(id: Int, count: Int, vararg args: Any): String = UiText.require().plural(id, count, *args)

fun uiLocale(): Locale = Locale.forLanguageTag(tr(R.string.ui_locale))
