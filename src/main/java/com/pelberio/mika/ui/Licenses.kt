/*
 * The open-source components Mika ships, for the licenses page: the bundled list, and the reading
 * of the runtime package manifest (a JSON array of objects with name, license and an optional
 * url) that the build puts into assets. licensesGroupContent draws them as rows of a group card.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.ListRow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

internal object Licenses {
    data class Entry(val name: String, val license: String, val url: String? = null)

    val ENTRIES: List<Entry> = listOf(
        Entry("Mika", "Apache-2.0"),
        Entry("Kotlin", "Apache-2.0", "https://github.com/JetBrains/kotlin"),
        Entry("kotlinx.coroutines", "Apache-2.0", "https://github.com/Kotlin/kotlinx.coroutines"),
        Entry("kotlinx.serialization", "Apache-2.0", "https://github.com/Kotlin/kotlinx.serialization"),
        Entry("Jetpack Compose", "Apache-2.0", "https://developer.android.com/jetpack/compose"),
        Entry("AndroidX", "Apache-2.0", "https://developer.android.com/jetpack/androidx"),
        Entry("OkHttp", "Apache-2.0", "https://github.com/square/okhttp"),
    )

    /** The entries of a runtime manifest; objects without a name are skipped. */
    fun runtimePackages(json: String): List<Entry> = Json.parseToJsonElement(json).jsonArray.mapNotNull { e ->
        val o = e as? JsonObject ?: return@mapNotNull null
        fun field(key: String) = o[key]?.jsonPrimitive?.contentOrNull
        field("name")?.let { Entry(it, field("license").orEmpty(), field("url")) }
    }
}

/** The rows of the third-party group: each component's name with its license at the end. */
internal fun licensesGroupContent(entries: List<Licenses.Entry>): @Composable ColumnScope.() -> Unit = {
    entries.forEachIndexed { i, e ->
        ListRow(title = e.name, first = i == 0, subtitle = e.url, trailingText = e.license)
    }
}
