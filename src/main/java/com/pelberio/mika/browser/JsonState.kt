/*
 * A value the browser keeps in one small JSON file (favourites, bookmarks, history, site looks,
 * search engines): read once when made, published as a flow, and written through on every change.
 */
package com.pelberio.mika.browser

import com.pelberio.mika.settings.JsonFiles
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.KSerializer

internal class JsonState<T>(private val file: File, private val serializer: KSerializer<T>, default: T) {
    private val _value = MutableStateFlow(JsonFiles.read(file, serializer) ?: default)
    val flow: StateFlow<T> = _value.asStateFlow()
    val value: T get() = _value.value

    @Synchronized
    fun update(change: (T) -> T) {
        val next = change(_value.value)
        if (next == _value.value) return
        runCatching { JsonFiles.write(file, serializer, next) }
        _value.value = next
    }
}
