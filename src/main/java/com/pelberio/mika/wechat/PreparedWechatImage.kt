/*
 * A received WeChat image made ready for the workspace: its checked bytes and file extension;
 * DiscardedImageBatch signals that the caller refused a stored batch.
 */
package com.pelberio.mika.wechat

import com.pelberio.mika.core.wechat.WechatDownloadedImage
import com.pelberio.mika.core.wechat.WechatImages
import java.io.IOException

class PreparedWechatImage(val bytes: ByteArray, val extension: String)

/** Validates a downloaded image and names its type; throws IOException for anything else. */
fun prepareWechatImage(image: WechatDownloadedImage): PreparedWechatImage {
    WechatImages.validate(image.bytes)
    val extension = WechatImages.extension(image.bytes) ?: throw IOException("Unsupported image")
    return PreparedWechatImage(image.bytes, extension)
}

/** Thrown inside the task-files callback when accept refused the batch. */
class DiscardedImageBatch : Exception("Image batch discarded")
