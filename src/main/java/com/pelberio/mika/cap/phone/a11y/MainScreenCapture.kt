/*
 * Captures what the user sees on the main display for sharing from the capsule: which apps the
 * screen shows (sourcePackages), the text their windows hold (read), and the screenshot joined
 * with that text into a UserScreen and a JPEG (build). The picture and the text positions cover
 * the screen between the system bars; text points are 0-999 across that area. A screen an app
 * keeps secure is built as blocked, without picture or text.
 */
package com.pelberio.mika.cap.phone.a11y

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.Display
import android.view.accessibility.AccessibilityWindowInfo
import com.pelberio.mika.core.userscreen.UserScreen
import com.pelberio.mika.core.userscreen.UserScreenLine
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MainScreenCapture {
    private const val JPEG_QUALITY = 85

    /** One text of the screen with its bounds in screen pixels. */
    data class Text(val bounds: Rect, val text: String)

    /** The screen's text as read: the top app's package, when it was read, and its texts. */
    class Read(val packageName: String?, val takenAt: Long, val texts: List<Text>)

    /** A built capture: the picture as JPEG (empty for a blocked screen) and its record. */
    class Shot(val jpeg: ByteArray, val screen: UserScreen)

    sealed interface Result {
        class Captured(val shot: Shot) : Result

        /** The system gave no screenshot; [code] is its error, -1 when it was not encodable. */
        data class Failed(val code: Int) : Result
    }

    /** The packages of the app windows on the main display, top first; null when none shows. */
    fun sourcePackages(overlay: ScreenAccessibility): List<String>? =
        appWindows(overlay)
            .mapNotNull { it.root?.packageName?.toString() }
            .distinct()
            .takeIf { it.isNotEmpty() }

    /** Reads the visible texts of the app windows; password fields are left out. */
    fun read(overlay: ScreenAccessibility): Read {
        val windows = appWindows(overlay)
        val texts = ArrayList<Text>()
        for (w in windows) {
            ScreenReader.visit(w.root ?: continue) { n ->
                if (!n.isVisibleToUser || n.isPassword) return@visit
                val text = (n.text ?: n.contentDescription)?.toString()?.trim().orEmpty()
                if (text.isEmpty()) return@visit
                texts += Text(Rect().also(n::getBoundsInScreen), text)
            }
        }
        return Read(ScreenReader.topPackage(windows), System.currentTimeMillis(), texts)
    }

    /**
     * Joins [shot] and [read] into a capture of the area between [insetTop] and [insetBottom];
     * [label] names an app by its package. An Ok shot's bitmap is recycled here.
     */
    suspend fun build(
        overlay: ScreenAccessibility,
        shot: ScreenAccessibility.MainShot,
        read: Read,
        insetTop: Int,
        insetBottom: Int,
        label: (String) -> String,
    ): Result {
        val area = overlay.overlays().area()
        val top = insetTop.coerceIn(0, area.height - 1)
        val bottom = (area.height - insetBottom).coerceIn(top + 1, area.height)
        fun screen(blocked: Boolean, lines: List<UserScreenLine>) = UserScreen(
            id = UUID.randomUUID().toString(),
            app = read.packageName?.let(label).orEmpty(),
            packageName = read.packageName,
            takenAt = read.takenAt,
            blocked = blocked,
            lines = lines,
        )
        return when (shot) {
            is ScreenAccessibility.MainShot.Failed ->
                if (shot.code == AccessibilityService.ERROR_TAKE_SCREENSHOT_SECURE_WINDOW) {
                    Result.Captured(Shot(ByteArray(0), screen(blocked = true, lines = emptyList())))
                } else {
                    Result.Failed(shot.code)
                }
            is ScreenAccessibility.MainShot.Ok -> withContext(Dispatchers.Default) {
                val jpeg = try {
                    jpegOf(shot.bitmap, area.height, top, bottom)
                } finally {
                    shot.bitmap.recycle()
                }
                if (jpeg == null) return@withContext Result.Failed(-1)
                val lines = read.texts.mapNotNull { t ->
                    val cy = t.bounds.exactCenterY()
                    if (cy < top || cy >= bottom || area.width <= 0) return@mapNotNull null
                    UserScreenLine(
                        x = (t.bounds.exactCenterX() * 1000 / area.width).toInt().coerceIn(0, 999),
                        y = ((cy - top) * 1000 / (bottom - top)).toInt().coerceIn(0, 999),
                        text = t.text,
                    )
                }.distinct().sortedWith(compareBy({ it.y }, { it.x }))
                Result.Captured(Shot(jpeg, screen(blocked = false, lines = lines)))
            }
        }
    }

    /** [bitmap] cut to the rows [top]..[bottom] of a screen [screenHeight] high, as JPEG. */
    private fun jpegOf(bitmap: Bitmap, screenHeight: Int, top: Int, bottom: Int): ByteArray? {
        val scale = bitmap.height.toFloat() / screenHeight.coerceAtLeast(1)
        val y = (top * scale).toInt().coerceIn(0, bitmap.height - 1)
        val h = ((bottom - top) * scale).toInt().coerceIn(1, bitmap.height - y)
        val cut = Bitmap.createBitmap(bitmap, 0, y, bitmap.width, h)
        return try {
            ByteArrayOutputStream().use { out ->
                if (cut.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) out.toByteArray() else null
            }
        } finally {
            if (cut !== bitmap) cut.recycle()
        }
    }

    private fun appWindows(overlay: ScreenAccessibility): List<AccessibilityWindowInfo> =
        overlay.windowsOn(Display.DEFAULT_DISPLAY).filter { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }
}
