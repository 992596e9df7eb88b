/*
 * What the run's browser preview shows on one polling pass: frames of the agent's page, nothing
 * because the user holds the page or there is no page, or nothing because the run is not on the
 * web at all (then the preview is left alone). captureFrame draws the stack's page into a bitmap.
 */
package com.pelberio.mika.task

import android.graphics.Bitmap
import android.graphics.Canvas
import com.pelberio.mika.cap.web.WebStack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

enum class WebPreview(
    /** Whether the web preview counts as open. */
    val open: Boolean,
) {
    Frames(true),
    Hidden(false),
    NoPage(false),
    Off(false),
    ;

    companion object {
        fun of(onWeb: Boolean, hasVisibleTab: Boolean, userHolds: Boolean): WebPreview = when {
            !onWeb -> Off
            !hasVisibleTab -> NoPage
            userHolds -> Hidden
            else -> Frames
        }
    }
}

/** The stack's page drawn into a bitmap, or null when there is no laid-out page. */
internal suspend fun captureFrame(stack: WebStack): Bitmap? = withContext(Dispatchers.Main) {
    val v = stack.webView ?: return@withContext null
    if (v.width <= 0 || v.height <= 0) return@withContext null
    runCatching {
        Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    }.getOrNull()
}
