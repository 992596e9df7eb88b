/*
 * A page's <input type=file> waiting for the user's pick: its id, what the input accepts, the
 * callback that hands the files to the page, and whether the system picker has been launched.
 */
package com.pelberio.mika.browser

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

class FilePickRequest(
    val id: String,
    val params: WebChromeClient.FileChooserParams,
    val callback: ValueCallback<Array<Uri>>,
) {
    /** Set once the system picker was launched for this request. */
    @Volatile var started: Boolean = false
}
