/*
 * Contract for taking a message's WeChat images into the workspace as attachments and reading a
 * delivered image's bytes back.
 */
package com.pelberio.mika.wechat

import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.wechat.WechatImage

interface WechatImageFiles {
	suspend fun receive(
		peer: ChannelPeer,
		messageId: String,
		text: String,
		images: List<WechatImage>,
		accept: (String) -> Boolean,
	): Boolean
	suspend fun read(image: Delivery.Image): ByteArray
}
