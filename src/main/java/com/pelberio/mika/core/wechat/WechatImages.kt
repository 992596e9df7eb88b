/*
 * Checks image bytes exchanged with WeChat: a PNG, JPEG, GIF or WebP of at most 10 MiB, told by
 * its leading bytes, and the file extension for it.
 */
package com.pelberio.mika.core.wechat

import java.io.IOException

object WechatImages {
    const val MAX_BYTES = 10L * 1024 * 1024

    /** png, jpg, gif or webp from the leading bytes; null for anything else. */
    fun extension(bytes: ByteArray): String? {
        fun at(i: Int, vararg b: Int) = bytes.size >= i + b.size && b.indices.all { bytes[i + it] == b[it].toByte() }
        return when {
            at(0, 0x89, 0x50, 0x4E, 0x47) -> "png"
            at(0, 0xFF, 0xD8, 0xFF) -> "jpg"
            at(0, 0x47, 0x49, 0x46, 0x38) -> "gif"
            at(0, 0x52, 0x49, 0x46, 0x46) && at(8, 0x57, 0x45, 0x42, 0x50) -> "webp"
            else -> null
        }
    }

    /** Throws IOException unless [bytes] are a supported image within the size limit. */
    fun validate(bytes: ByteArray) {
        if (bytes.isEmpty() || bytes.size > MAX_BYTES) throw IOException("Image size limit exceeded")
        if (extension(bytes) == null) throw IOException("Unsupported image")
    }
}
