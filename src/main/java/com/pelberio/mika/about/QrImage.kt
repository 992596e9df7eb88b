/*
 * Copies the bundled QR drawable's raw bytes into Pictures/ApplyMia through MediaStore. It inserts
 * a pending entry, writes to it and then publishes it, deleting the entry if any step fails.
 */
package com.pelberio.mika.about

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import com.pelberio.mika.R
import kotlin.io.copyTo

/**
 * 二维码图：图片资源本身 + 保存到系统相册（MediaStore）。
 */
object QrImage {
    /** 微信二维码（图标资源即图片）。 */
    val RES: Int get() = R.drawable.applymia_author_wechat

    private const val MIME = "image/jpeg"

    private val fileName: String get() = "ApplyMia-author-wechat.jpg"

    /** 把二维码图片保存到系统相册（Pictures/ApplyMia）。返回是否成功。 */
    fun saveToPictures(context: Context): Boolean {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, MIME)
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + "ApplyMia")
            // The pending flag keeps the entry hidden from other apps until its bytes are written.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        // A failed or null insert returns false before anything is written.
        val uri = runCatching {
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }.getOrNull() ?: return false
        return runCatching {
            // The !! turns a null stream into an exception that runCatching counts as failure.
            resolver.openOutputStream(uri)!!.use { out ->
                context.resources.openRawResource(RES).use { it.copyTo(out) }
            }
            // Clearing the pending flag publishes the image. An exception here also leads to the
            // rollback below.
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        }.isSuccess.also { ok ->
            if (!ok) runCatching { resolver.delete(uri, null, null) }
        }
    }
}
