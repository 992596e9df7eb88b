/*
 * Imports an image that another app shares through a content URI and turns it into a shared draft,
 * returning null whenever the input is rejected or the import fails. All work runs on the IO
 * dispatcher. The request text, URI scheme, authority, MIME type and declared size are checked
 * first. The stream is then handed to SharedDraftCopy with a temporary file and a final staged
 * file from SharedDraftStore. The staged copy is kept only if its image bounds decode.
 */
package com.pelberio.mika.chat

import android.content.ContentResolver
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.pelberio.mika.cap.sandbox.Attachments
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SharedDraftImporter(
    private val context: Context,
    private val store: SharedDraftStore,
) {
    /**
     * Any failure is turned into null, but cancellation is always rethrown once the staged file
     * has been removed.
     */
    suspend fun image(text: String, uri: Uri, declaredType: String?): SharedDraft? {
        var destination: File? = null
        return try {
            withContext(Dispatchers.IO) {
                // Text longer than 100,000 characters rejects the whole share.
                if (text.length > 100_000) return@withContext null
                if (declaredType == null || !declaredType.startsWith("image/")) return@withContext null
                // Only content URIs pass, so file and web URIs return null.
                if (uri.scheme != ContentResolver.SCHEME_CONTENT) return@withContext null
                val ownPackage = context.packageName
                val authority = uri.authority.orEmpty()
                // Content served by this app's own providers is not imported.
                if (authority == ownPackage || authority.startsWith("$ownPackage.")) return@withContext null
                val resolver = context.contentResolver
                // The resolver's type wins, and the declared type is used only when getType throws
                // or returns null. For example, a declared image/png that the resolver reports as
                // application/pdf is rejected on the next line.
                val mimeType = runCatching { resolver.getType(uri) }.getOrNull() ?: declaredType
                if (!mimeType.startsWith("image/")) return@withContext null
                // Only letters and digits are kept from the extension, and an unknown or emptied
                // extension becomes "img".
                val extension = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(mimeType)
                    ?.filter(Char::isLetterOrDigit)
                    ?.takeIf(String::isNotEmpty)
                    ?: "img"
                var displayName: String? = null
                var declaredBytes = -1L
                // Metadata is optional: a failed query leaves the name null and the size at -1,
                // and -1 passes the size limit below.
                runCatching {
                    resolver.query(
                        uri,
                        arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                        null,
                        null,
                        null,
                    )?.use { metadata ->
                        if (metadata.moveToFirst()) {
                            displayName = metadata.getString(0)
                            if (!metadata.isNull(1)) declaredBytes = metadata.getLong(1)
                        }
                    }
                }
                // 209,715,200 is 200 × 1024 × 1024 bytes. Only the provider's declared size is
                // checked here.
                if (declaredBytes > 209_715_200L) return@withContext null
                val displayFileName = Attachments.safeName(displayName ?: "image.$extension")
                // The stored name is a random UUID, so two shares never collide. The display name
                // is kept only as a label.
                val stagedFileName = "${UUID.randomUUID()}.$extension"
                val stagedFile = store.imageFile(stagedFileName) ?: return@withContext null
                // This is recorded before copying so that the outer catch can delete the staged
                // file if a later step throws.
                destination = stagedFile
                val temporary = store.imageFile("$stagedFileName.tmp") ?: return@withContext null
                // On cancellation, both files are deleted and the exception is rethrown. Any other
                // copy error deletes both files and returns null.
                val bytes = try {
                    val input = resolver.openInputStream(uri) ?: return@withContext null
                    input.use {
                        SharedDraftCopy.copy(
                            input = it,
                            output = temporary,
                            finalOutput = stagedFile,
                            availableBytes = {
                                temporary.parentFile?.usableSpace ?: 0L
                            },
                        )
                    }
                } catch (exception: CancellationException) {
                    temporary.delete()
                    stagedFile.delete()
                    throw exception
                } catch (_: Exception) {
                    temporary.delete()
                    stagedFile.delete()
                    return@withContext null
                }
                // Only the image bounds are decoded to check that the copy is a readable image.
                val image = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                val readable = try {
                    stagedFile.inputStream().use { input ->
                        BitmapFactory.decodeStream(input, null, image)
                    }
                    // A stream that is not an image leaves the bounds at zero or below, which
                    // counts as unreadable.
                    image.outWidth > 0 && image.outHeight > 0
                } catch (_: Exception) {
                    false
                }
                if (!readable) {
                    stagedFile.delete()
                    return@withContext null
                }
                // The shared text becomes assistantText, while the draft's own text starts empty.
                SharedDraft(
                    text = "",
                    assistantText = text,
                    image = SharedDraftImage(
                        fileName = stagedFileName,
                        name = displayFileName,
                        size = bytes,
                    ),
                )
            }
        } catch (exception: CancellationException) {
            destination?.delete()
            throw exception
        } catch (_: Exception) {
            destination?.delete()
            null
        }
    }
}
