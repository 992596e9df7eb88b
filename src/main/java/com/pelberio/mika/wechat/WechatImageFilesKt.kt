@file:JvmName("WechatImageFilesKt")

package com.pelberio.mika.wechat

import android.content.Context
import android.net.Uri
import com.pelberio.mika.cap.sandbox.AndroidSandbox
import com.pelberio.mika.cap.sandbox.SandboxDirs
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.wechat.WechatApi
import com.pelberio.mika.core.wechat.WechatImages
import kotlinx.coroutines.ensureActive
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext

fun androidWechatImages(context: Context, api: WechatApi): WechatImageFiles {
	val directories = SandboxDirs(context)
	val sandbox = AndroidSandbox(context, SandboxState.get(context))
	return StoredWechatImages(
		File(context.cacheDir, "wechat-images"),
		api::downloadImage,
		::prepareWechatImage,
		directories::workspace,
		directories.gate,
		directories.tree,
		// Needs at least 500 MiB free and at most 4 GiB already used by the thread's workspace
		{ sandbox.freeBytes() >= 500L * 1024 * 1024 && sandbox.workspaceBytes(it) <= 4L * 1024 * 1024 * 1024 },
		{ context.contentResolver.openInputStream(Uri.parse(it)) },
	)
}

suspend fun readWechatExport(image: Delivery.Image, open: (String) -> InputStream?): ByteArray {
	// A malformed URI string surfaces as IOException, like every other rejection here.
	val uri = try { URI(image.uri) } catch (e: Exception) { throw IOException("Invalid image export") }
	if (uri.scheme != "content" || uri.authority != "media" || uri.query != null || uri.fragment != null)
		throw IOException("Not a shared image export")
	// Declared size must be from 1 byte to 10 MiB; zero or negative is refused.
	if (image.size <= 0 || image.size > 10L * 1024 * 1024) throw IOException("Image size limit exceeded")
	val bytes = (open(image.uri) ?: throw IOException("Image export is unavailable")).use { input ->
		val output = ByteArrayOutputStream()
		val buffer = ByteArray(64 * 1024)
		while (true) {
			coroutineContext.ensureActive()
			val read = input.read(buffer)
			if (read < 0) break
			// Stops at the first chunk that would pass the declared size: with size 100 and a
			// 150-byte stream, the read fails without keeping the excess.
			if (output.size().toLong() + read > image.size) throw IOException("Image export changed")
			output.write(buffer, 0, read)
		}
		// A stream that ends short of the declared size fails too.
		if (output.size().toLong() != image.size) throw IOException("Image export changed")
		output.toByteArray()
	}
	val expected = image.sha256
	if (expected != null) {
		// Lowercase hex digest, compared ignoring case so an uppercase expected value also
		// matches.
		val actual = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
		if (!actual.equals(expected, ignoreCase = true)) throw IOException("Image export changed")
	}
	WechatImages.validate(bytes)
	return bytes
}
