/*
 * Turns a stream of live screen frames into preview frames: at most one per interval, scaled
 * down, JPEG-encoded (base64, with its SHA-256) and numbered, and only when the picture changed.
 * The capsule's dock uses the Bitmap form, which only drops frames that look like the last one.
 */
package com.pelberio.mika.capsule

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.delay

/** One encoded preview: the scaled [bitmap] and its JPEG as base64 with the JPEG's hash. */
class PreviewFrame(
    val bitmap: Bitmap,
    val width: Int,
    val height: Int,
    val generation: Int,
    val sha256: String,
    val imageBase64: String,
)

/**
 * Encodes [frames] at most once per [everyMs], skipping a frame whose JPEG equals the last one.
 * [retire] receives the previous scaled copy when a new one replaces it.
 */
fun previewFrames(
    frames: Flow<Bitmap>,
    everyMs: Long = 250L,
    retire: (old: Bitmap, new: Bitmap) -> Unit = { old, _ -> old.recycle() },
): Flow<PreviewFrame> = flow {
    var last: PreviewFrame? = null
    var generation = 0
    frames.conflate().collect { source ->
        if (source.isRecycled) return@collect
        val scaled = scaleDown(source)
        val jpeg = ByteArrayOutputStream().use { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            out.toByteArray()
        }
        val hash = MessageDigest.getInstance("SHA-256").digest(jpeg).joinToString("") { "%02x".format(it) }
        val previous = last
        if (previous != null && previous.sha256 == hash) {
            if (scaled !== source) scaled.recycle()
        } else {
            val frame = PreviewFrame(
                scaled, scaled.width, scaled.height, ++generation, hash,
                Base64.encodeToString(jpeg, Base64.NO_WRAP),
            )
            last = frame
            emit(frame)
            previous?.let { if (it.bitmap !== source) retire(it.bitmap, scaled) }
        }
        delay(everyMs)
    }
}

/** Drops frames that [same] finds equal to the last one passed on, at most one per 250 ms. */
fun Flow<Bitmap>.previewFrames(same: (Bitmap, Bitmap) -> Boolean): Flow<Bitmap> = flow {
    var last: Bitmap? = null
    conflate().collect { frame ->
        val previous = last
        if (frame.isRecycled || (previous != null && !previous.isRecycled && same(previous, frame))) return@collect
        last = frame
        emit(frame)
        delay(250L)
    }
}

/** Two frames look the same when they have the same size and the same sampled pixels. */
fun sameFrame(a: Bitmap, b: Bitmap): Boolean {
    if (a === b) return true
    if (a.width != b.width || a.height != b.height) return false
    val stepX = (a.width / SAMPLES).coerceAtLeast(1)
    val stepY = (a.height / SAMPLES).coerceAtLeast(1)
    var y = 0
    while (y < a.height) {
        var x = 0
        while (x < a.width) {
            if (a.getPixel(x, y) != b.getPixel(x, y)) return false
            x += stepX
        }
        y += stepY
    }
    return true
}

/** A copy whose long side is at most MAX_SIDE, or [source] itself when it is already small. */
private fun scaleDown(source: Bitmap): Bitmap {
    val long = maxOf(source.width, source.height)
    if (long <= MAX_SIDE) return source
    val f = MAX_SIDE.toFloat() / long
    return Bitmap.createScaledBitmap(
        source,
        (source.width * f).toInt().coerceAtLeast(1),
        (source.height * f).toInt().coerceAtLeast(1),
        true,
    )
}

private const val MAX_SIDE = 720
private const val JPEG_QUALITY = 70
private const val SAMPLES = 24
