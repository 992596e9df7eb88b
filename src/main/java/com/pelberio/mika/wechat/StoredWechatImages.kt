/*
 * Stages a batch of incoming WeChat images in a fresh temp directory, downloading and preparing
 * each, then hands the files to Attachments.withTaskFiles for the thread's workspace and lets the
 * caller's accept decide on the composed text. room is checked before starting, before each
 * download and after storing, and the staging directory is always removed afterwards.
 */
package com.pelberio.mika.wechat

import com.pelberio.mika.cap.sandbox.Attachments
import com.pelberio.mika.core.agent.AttachmentLines
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.wechat.WechatDownloadedImage
import com.pelberio.mika.core.wechat.WechatImage
import com.pelberio.mika.core.workspace.SandboxTree
import com.pelberio.mika.core.workspace.WorkspaceFileGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import kotlin.io.deleteRecursively
import kotlin.io.writeBytes

class StoredWechatImages(
	private val tempDir: File,
	private val download: suspend (WechatImage) -> WechatDownloadedImage,
	private val prepare: (WechatDownloadedImage) -> PreparedWechatImage,
	private val workspace: (String) -> File,
	private val gate: WorkspaceFileGate,
	private val tree: SandboxTree,
	private val room: (String) -> Boolean,
	private val openExport: (String) -> InputStream?,
) : WechatImageFiles {
	override suspend fun receive(
		peer: ChannelPeer,
		messageId: String,
		text: String,
		images: List<WechatImage>,
		accept: (String) -> Boolean,
	): Boolean = withContext(Dispatchers.IO) {
		// Batches of 1 to 8 images pass; an empty list or 9 images throws before anything is
		// staged.
		if (images.isEmpty() || images.size > 8) throw IOException("Image count limit exceeded")
		if (!room(peer.threadId)) throw IOException("Not enough space for images")
		val batch = File(tempDir, "receive-${UUID.randomUUID()}")
		// The random name keeps concurrent batches apart; a failed mkdirs throws before the try,
		// so no cleanup runs.
		if (!batch.mkdirs()) throw IOException("Cannot stage images")
		try {
			val files = images.mapIndexed { index, image ->
				coroutineContext.ensureActive()
				if (!room(peer.threadId)) throw IOException("Not enough space for images")
				val downloaded = download(image)
				val prepared = prepare(downloaded)
				coroutineContext.ensureActive()
				// Numbering starts at 1, so the second image prepared as png is written as
				// wechat-2.png.
				val filename = "wechat-${index + 1}.${prepared.extension}"
				filename to File(batch, filename).also { it.writeBytes(prepared.bytes) }
			}
			// Captured so the withTaskFiles callback can check that this call has not been
			// cancelled.
			val token = coroutineContext
			Attachments.withTaskFiles(files, workspace(peer.threadId), gate, tree, { room(peer.threadId) }) { stored ->
				token.ensureActive()
				if (!room(peer.threadId)) throw IOException("Not enough space for images")
				// A rejected batch is signalled with DiscardedImageBatch, caught below to return
				// false; any other exception propagates to the caller.
				if (!accept(AttachmentLines.composeBytes(text, stored))) throw DiscardedImageBatch()
				true
			}
		} catch (e: DiscardedImageBatch) {
			false
		} finally {
			batch.deleteRecursively()
		}
	}

	override suspend fun read(image: Delivery.Image): ByteArray = withContext(Dispatchers.IO) {
		readWechatExport(image, openExport)
	}
}
