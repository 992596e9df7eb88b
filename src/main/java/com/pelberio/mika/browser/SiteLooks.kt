/*
 * How the browser names and marks a site. A SiteLook is what it learned of a site: the name the
 * site's front page gives itself in its title. A SiteFace is what the start page, tabs and bars
 * show: the name (the learned one, or the host made readable), its initial and a colour drawn
 * from the host. Looks are kept in browser/looks.json.
 */
package com.pelberio.mika.browser

import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

@Serializable
data class SiteLook(val name: String)

data class SiteFace(val name: String, val initial: String, val color: Long)

class SiteLooks(dir: File) {
    private val state = JsonState(File(dir, "looks.json"), MapSerializer(String.serializer(), SiteLook.serializer()), emptyMap())
    val entries: StateFlow<Map<String, SiteLook>> = state.flow

    /** Learns [host]'s name from the [title] of its front page ([path] "/" or empty). */
    fun learn(host: String, path: String, title: String) {
        if (path.trim('/').isNotEmpty()) return
        val name = title.split(" - ", " | ", " · ", " — ", " – ").map { it.trim() }.filter { it.isNotEmpty() }
            .minByOrNull { it.length }?.take(30) ?: return
        state.update { it + (host to SiteLook(name)) }
    }

    companion object {
        private val COLORS = listOf(0xFF4F7CFF, 0xFF2BA56B, 0xFFE0663A, 0xFF9B59D0, 0xFF2E9CB8, 0xFFD4A017, 0xFFD0476E)

        fun faceOf(host: String, looks: Map<String, SiteLook>): SiteFace {
            val name = looks[host]?.name ?: readable(host)
            val initial = name.firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "?"
            return SiteFace(name, initial, COLORS[Math.floorMod(host.hashCode(), COLORS.size)])
        }

        /** "m.news.example.co.uk" -> "Example". */
        private fun readable(host: String): String {
            val parts = host.removePrefix("www.").split('.').filter { it.isNotEmpty() }
            val core = when {
                parts.size >= 3 && parts[parts.size - 2].length <= 3 -> parts[parts.size - 3]
                parts.size >= 2 -> parts[parts.size - 2]
                else -> parts.firstOrNull() ?: host
            }
            return core.replaceFirstChar { it.uppercase() }
        }
    }
}
