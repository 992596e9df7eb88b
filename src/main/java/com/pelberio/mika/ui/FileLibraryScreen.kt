/*
 * Assembles the file library screen's data. loadLibraryData reads the file snapshot and
 * conversation titles, keeping whatever succeeds, and fileLibraryTarget turns a file's source into
 * a chat destination.
 */
package com.pelberio.mika.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelberio.mika.chat.FileLibrarySnapshot
import com.pelberio.mika.chat.FileSource
import com.pelberio.mika.chat.LibraryFile
import java.util.concurrent.CancellationException

private val LibraryTitleStyle = TextStyle(
    fontSize = 26.sp,
    lineHeight = 32.sp,
    letterSpacing = (-0.4).sp,
    fontWeight = FontWeight.SemiBold,
)

/**
 * Input files point at their exact message by turn and steer index; other files point at the
 * turn's files.
 */
internal fun fileLibraryTarget(source: FileSource, input: Boolean): ChatTarget =
    if (input) {
        ChatTarget.Message(source.turnIndex, source.steerIndex)
    } else {
        ChatTarget.Files(source.turnIndex)
    }

internal fun loadLibraryData(
    snapshot: () -> FileLibrarySnapshot,
    titles: () -> Map<String, String>?,
    draftTitles: Map<String, String>,
    fallbackTitle: (String) -> String?,
): LibraryLoadResult {
    var hasReadFailures = false

    // Runs one read; a failure marks the result as partial instead of aborting the load.
    fun <T> readOrNull(read: () -> T): T? {
        return try {
            read()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled load is not reported as a partial read.
            throw e
        } catch (e: Exception) {
            hasReadFailures = true
            null
        }
    }

    val data = readOrNull(snapshot)
    // Stored titles take precedence; drafts fill only ids missing from them, or replace them
    // entirely if the titles read fails.
    val names = readOrNull(titles)?.toMutableMap()
        ?: draftTitles.toMutableMap()
    for ((conversationId, title) in draftTitles) {
        names.putIfAbsent(conversationId, title)
    }
    data?.files?.forEach { file ->
        val conversationIds = when (file) {
            is LibraryFile.Input -> file.sources.map { it.source.conversationId }
            is LibraryFile.Output -> file.sources.map { it.source.conversationId }
        }.distinct()
        conversationIds.forEach { conversationId ->
            if (!names.containsKey(conversationId)) {
                // If the fallback throws or returns null, the raw conversation id is shown as the
                // title.
                names[conversationId] = readOrNull { fallbackTitle(conversationId) } ?: conversationId
            }
        }
    }
    // The load counts as partial if any local read failed or the snapshot reports its own read
    // failures.
    return LibraryLoadResult(
        data,
        names,
        hasReadFailures || data?.hasReadFailures == true,
    )
}
