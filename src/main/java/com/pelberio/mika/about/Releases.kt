/*
 * Reads a GitHub "latest release" reply into a ReleaseInfo, choosing the APK asset that fits the
 * device's ABIs best (an ABI-specific build in priority order, else a universal one), and stores
 * ReleaseInfo as JSON for the update cache.
 */
package com.pelberio.mika.about

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object Releases {
    private val json = Json { ignoreUnknownKeys = true }

    /** Every ABI name an APK file name may carry. */
    private val ABIS = listOf("arm64-v8a", "armeabi-v7a", "x86_64", "x86")

    fun fromGitHub(text: String, abis: List<String>): ReleaseInfo {
        val root = Json.parseToJsonElement(text).jsonObject
        fun str(o: JsonObject, key: String) = o[key]?.jsonPrimitive?.contentOrNull
        val tag = str(root, "tag_name") ?: error("no tag")
        val assets = (root["assets"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            .mapNotNull { a -> str(a, "name")?.let { name -> name to str(a, "browser_download_url") } }
            .filter { (name, url) -> name.endsWith(".apk", ignoreCase = true) && url != null }
        val apk = abis.firstNotNullOfOrNull { abi -> assets.firstOrNull { hasAbi(it.first, abi) } }
            ?: assets.firstOrNull { (name, _) -> ABIS.none { it in name } }
        return ReleaseInfo(
            version = tag.removePrefix("v").removePrefix("V"),
            date = str(root, "published_at")?.take(10),
            notes = str(root, "body").orEmpty().trim(),
            pageUrl = str(root, "html_url") ?: error("no page"),
            apkUrl = apk?.second,
        )
    }

    /** True when [name] carries [abi], so that "x86" does not match "x86_64". */
    private fun hasAbi(name: String, abi: String): Boolean =
        Regex(Regex.escape(abi) + "(?!_64)").containsMatchIn(name)

    fun fromJson(o: JsonObject): ReleaseInfo? =
        runCatching { json.decodeFromJsonElement(ReleaseInfo.serializer(), o) }.getOrNull()

    fun toJson(r: ReleaseInfo): JsonObject = json.encodeToJsonElement(ReleaseInfo.serializer(), r).jsonObject
}
