/*
 * Prepares images for a vision model: a picture whose longer side exceeds maxSide is scaled down
 * to it and re-encoded as PNG; one that fits, or cannot be decoded, is returned unchanged.
 */
package com.pelberio.mika.core.vision

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

class ImageOps(private val maxSide: Int = 1568) {
    fun fit(image: ByteArray): ByteArray {
        val bitmap = BitmapFactory.decodeByteArray(image, 0, image.size) ?: return image
        val longer = maxOf(bitmap.width, bitmap.height)
        if (longer <= maxSide) return image
        val scale = maxSide.toFloat() / longer
        val scaled = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true,
        )
        return ByteArrayOutputStream().use { out ->
            scaled.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.toByteArray()
        }
    }
}
