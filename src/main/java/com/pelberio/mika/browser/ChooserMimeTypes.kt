/*
 * Turns the accept list of an <input type=file> (MIME types, wildcards such as all images, and file
 * extensions like .pdf) into MIME types the system picker understands. Extensions go through the
 * given lookup; an empty or unusable list means any file.
 */
package com.pelberio.mika.browser

object ChooserMimeTypes {
    fun of(accept: List<String>, mimeOfExtension: (String) -> String?): List<String> {
        val types = accept.flatMap { it.split(',') }
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .mapNotNull { a -> if (a.startsWith(".")) mimeOfExtension(a.removePrefix(".")) else a.takeIf { '/' in it } }
            .distinct()
        return types.ifEmpty { listOf("*/*") }
    }
}
