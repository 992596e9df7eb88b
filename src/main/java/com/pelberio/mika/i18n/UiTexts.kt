/*
 * The source of localized UI strings that tr and trPlural read through UiText: a string or plural
 * resource id, formatted with the given arguments.
 */
package com.pelberio.mika.i18n

interface UiTexts {
    fun string(id: Int, vararg args: Any): String

    fun plural(id: Int, count: Int, vararg args: Any): String
}
