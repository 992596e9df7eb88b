/*
 * The FileProvider that serves shared-draft images and chat attachments to the app's own screens;
 * the manifest declares it under authority(packageName).
 */
package com.pelberio.mika.chat

import androidx.core.content.FileProvider

class AttachFilesProvider : FileProvider() {
    companion object {
        fun authority(packageName: String): String = "$packageName.attachfiles"
    }
}
