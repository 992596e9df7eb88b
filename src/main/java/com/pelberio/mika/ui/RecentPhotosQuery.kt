/*
 * Lists the newest images on the external MediaStore volume as image attachments. A single query,
 * sorted by date added in descending order and capped at the caller's limit, reads the id, name
 * and size columns. Each row's id is appended to the collection URI to form the attachment's
 * content URI.
 */
package com.pelberio.mika.ui

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.os.Bundle
import android.provider.MediaStore
import android.provider.MediaStore.Images.Media
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object RecentPhotos {
    /**
     * 查詢裝置端最新 [limit] 張圖片，把 MediaStore 的 `content://…images/media/<id>` URI
     * 轉成 [PendingAttachment]。
     *
     * Needs READ_MEDIA_IMAGES (API 33+) / READ_EXTERNAL_STORAGE (≤32). Any failure of the query,
     * such as a SecurityException when the permission is missing, yields an empty list.
     * Runs on Dispatchers.IO (ContentResolver.query is blocking I/O).
     */
    suspend fun query(
        context: Context,
        limit: Int,
    ): List<PendingAttachment> = withContext(Dispatchers.IO) {
        // Every row id is appended to this same collection URI, so it must match the volume being
        // queried.
        val base = Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        // Newest first, at most [limit] rows.
        val args = Bundle().apply {
            putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(Media.DATE_ADDED))
            putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
            putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
        }
        // buildList sits inside runCatching, so a throw during iteration discards the rows already
        // collected instead of returning a partial list.
        runCatching {
            buildList {
                // A null cursor adds nothing, which gives an empty list; use closes the cursor
                // even when reading a row throws.
                context.contentResolver.query(
                    base,
                    arrayOf(Media._ID, Media.DISPLAY_NAME, Media.SIZE),
                    args,
                    null,
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        // Column indexes 0, 1 and 2 follow the projection order above; for
                        // example, id 42 gives the collection URI with /42 appended.
                        val uri = ContentUris.withAppendedId(
                            base,
                            cursor.getLong(0),
                        )
                        // A missing name falls back to photo.jpg and a null size to 0, so every
                        // row produces exactly one attachment.
                        add(
                            PendingAttachment(
                                uri = uri.toString(),
                                name = cursor.getString(1) ?: "photo.jpg",
                                size = if (cursor.isNull(2)) 0L else cursor.getLong(2),
                                photo = true, // query is MediaStore.Images — image only by definition
                            ),
                        )
                    }
                }
            }
        }.getOrDefault(emptyList())
    }
}
