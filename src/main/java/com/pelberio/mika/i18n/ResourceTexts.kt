/*
 * Reads UI strings from Android resources. The Resources are fetched on every lookup, so a change
 * of app language takes effect without installing a new source.
 */
package com.pelberio.mika.i18n

import android.content.res.Resources

class ResourceTexts(private val resources: () -> Resources) : UiTexts {
    override fun string(id: Int, vararg args: Any): String =
        if (args.isEmpty()) resources().getString(id) else resources().getString(id, *args)

    override fun plural(id: Int, count: Int, vararg args: Any): String =
        if (args.isEmpty()) resources().getQuantityString(id, count, count)
        else resources().getQuantityString(id, count, *args)
}
