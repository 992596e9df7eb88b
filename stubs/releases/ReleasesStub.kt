/*
 * Stand-in for the GitHub releases API and its asset downloads: a loopback HTTP server holding the
 * releases published to it. GET .../releases/latest answers the newest release in GitHub's shape
 * (tag_name, html_url, body, published_at, assets with name and browser_download_url), or 404 while
 * none is published; GET /download/<name> serves that asset's bytes.
 */
package stubs.releases

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ReleasesStub : AutoCloseable {
    private class Release(val tag: String, val notes: String, val assets: Map<String, ByteArray>)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val releases = CopyOnWriteArrayList<Release>()
    private val base get() = "http://127.0.0.1:${server.address.port}"

    /** The latest-release address, as UpdateChecker's releaseApi. */
    val latestUrl: String get() = "$base/repos/owner/Mika/releases/latest"

    /** Publishes a release with [assets] (file name to bytes). */
    fun publish(tag: String, notes: String, assets: Map<String, ByteArray>) {
        releases += Release(tag, notes, assets)
    }

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            val latest = releases.lastOrNull()
            val (status, bytes) = when {
                path.endsWith("/releases/latest") && latest != null -> 200 to buildJsonObject {
                    put("tag_name", latest.tag)
                    put("html_url", "$base/owner/Mika/releases/tag/${latest.tag}")
                    put("body", latest.notes)
                    put("published_at", "2025-01-02T03:04:05Z")
                    put("assets", buildJsonArray {
                        latest.assets.keys.forEach { name ->
                            add(buildJsonObject { put("name", name); put("browser_download_url", "$base/download/$name") })
                        }
                    })
                }.toString().encodeToByteArray()
                path.startsWith("/download/") ->
                    releases.firstNotNullOfOrNull { it.assets[path.removePrefix("/download/")] }?.let { 200 to it }
                        ?: (404 to ByteArray(0))
                else -> 404 to """{"message":"Not Found"}""".encodeToByteArray()
            }
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
