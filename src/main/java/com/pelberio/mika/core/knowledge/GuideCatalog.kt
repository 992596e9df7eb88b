/*
 * The guides bundled with the app, read from the classpath folder skills/: skills/index.txt names
 * one guide folder per line, and each folder holds SKILL.md plus an optional
 * scripts/manifest.json. The catalog answers which scripts may be run and which operating pace a
 * guide asks for on a web site or in an app.
 */
package com.pelberio.mika.core.knowledge

/** One bundled guide with the header fields the catalog uses. */
data class Guide(
    val name: String,
    val markdown: String,
    val apps: List<String>,
    val sites: List<String>,
    val pace: String?,
    val scripts: List<ScriptEntry>,
)

/**
 * The bundled guides.
 */
class GuideCatalog(val items: List<Guide>) {

    /** Scripts that may be run, as "guide/script". */
    fun runnableScripts(): Set<String> =
        items.flatMap { g -> g.scripts.map { "${g.name}/${it.name}" } }.toSet()

    /** The pace named by the first guide covering [host] or one of its parent domains. */
    fun sitePace(host: String): String? =
        items.firstOrNull { g -> g.pace != null && g.sites.any { host == it || host.endsWith(".$it") } }?.pace

    /** The pace named by the first guide covering the app [pkg]. */
    fun appPace(pkg: String): String? =
        items.firstOrNull { g -> g.pace != null && pkg in g.apps }?.pace

    companion object {
        private val bundled: GuideCatalog by lazy {
            val names = read("skills/index.txt")?.lines()?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?: emptyList()
            GuideCatalog(names.mapNotNull { dir ->
                val md = read("skills/$dir/SKILL.md") ?: return@mapNotNull null
                val head = FrontMatter.parse(md).first
                Guide(
                    name = head["name"] as? String ?: dir,
                    markdown = md,
                    apps = list(head["apps"]),
                    sites = list(head["sites"]),
                    pace = head["pace"] as? String,
                    scripts = read("skills/$dir/scripts/manifest.json")?.let(ScriptManifest::parse) ?: emptyList(),
                )
            })
        }

        /** The bundled catalog, read once per process. */
        fun loadBundled(): GuideCatalog = bundled

        private fun list(v: Any?): List<String> = when (v) {
            is List<*> -> v.filterIsInstance<String>()
            is String -> listOf(v).filter { it.isNotBlank() }
            else -> emptyList()
        }

        private fun read(path: String): String? =
            GuideCatalog::class.java.classLoader?.getResourceAsStream(path)?.use { it.readBytes().decodeToString() }
    }
}
