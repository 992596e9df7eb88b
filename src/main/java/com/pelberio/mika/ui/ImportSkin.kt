/*
 * Passes a picked image URI to SkinImage.import, which returns true or false; only a false result
 * shows a short toast.
 */
package com.pelberio.mika.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.pelberio.mika.R
import com.pelberio.mika.ui.theme.SkinImage

/** Imports the picked image as the skin; shows a toast if the import fails. */
internal suspend fun importSkin(context: Context, uri: Uri) {
    if (!SkinImage.import(context, uri)) {
        Toast.makeText(context, R.string.skin_failed, Toast.LENGTH_SHORT).show()
    }
}
