/*
 * The sites Mika holds a login for, kept as web/sites.json under filesDir. A site is added when
 * the user finishes logging in to it and removed when they log out. entries publishes the list
 * so the browser and the memory screen follow it.
 */
package com.pelberio.mika.cap.web

import com.pelberio.mika.settings.JsonFiles
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/** A site with a login, and when the login was made. */
@Serializable
data class SiteEntry(val host: String, val loggedInAt: Long)

/** 网站登记表。 */
class SiteRegistry(dir: File) {
    private val file = File(dir, "sites.json")
    private val serializer = ListSerializer(SiteEntry.serializer())
    private val _entries = MutableStateFlow(JsonFiles.read(file, serializer).orEmpty())
    val entries: StateFlow<List<SiteEntry>> = _entries.asStateFlow()

    /** Records a login to [host]; a known host gets the new time. */
    @Synchronized
    fun add(host: String) = save(_entries.value.filter { it.host != host } + SiteEntry(host, System.currentTimeMillis()))

    @Synchronized
    fun remove(host: String) = save(_entries.value.filter { it.host != host })

    @Synchronized
    fun clear() = save(emptyList())

    private fun save(list: List<SiteEntry>) {
        JsonFiles.write(file, serializer, list)
        _entries.value = list
    }
}
