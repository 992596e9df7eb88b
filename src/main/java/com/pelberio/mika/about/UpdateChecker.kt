/*
 * Checks for a newer app release, throttles automatic checks and keeps the last result in a JSON
 * file. Every entry point takes the mutex and runs loadLocked first, so the file is read at most
 * once per instance, before any check. A check fetches the release JSON over HTTP, parses it
 * through Releases, merges it into the state flow with withLatest and writes lastAttempt and
 * latest back to the file. The mutable fields and the flow are changed only while the mutex is
 * held, and observers see results only through state.
 */
package com.pelberio.mika.about

import com.pelberio.mika.core.net.NetProxy
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request

// desc: Update check scheduling/persistence + release lookup. Orchestrates the pieces: a JSON cache file (lastAttempt + latest ReleaseInfo), a schedule gate, and a latest-release fetch over an injectable URL + OkHttpClient, sent with its own "Mika/<ver>" User-Agent.
class UpdateChecker(
    private val file: File,
    private val currentVersion: String,
    private val client: OkHttpClient = defaultClient(),
    private val releaseApi: String = RELEASE_API,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    // Device ABI priority (best-first, e.g. ["arm64-v8a","armeabi-v7a"]); passed to Releases.fromGitHub so the release lookup can pick the matching APK. Empty -> no abi hint.
    private val supportedAbis: List<String> = emptyList(),
) {
    private val _state = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    // Set to true before the file is read, so a missing or corrupt file is not retried and the
    // state stays at its default.
    private var loaded = false
    // Only autoCheck and the cache load set this, so manual checks never push back the automatic
    // schedule.
    private var lastAttempt: Long? = null
    // Serialises loading, checks and saves, including the network fetch, so a second check waits
    // until the first has saved.
    private val mutex = Mutex()

    // autoCheckInBackground off the fire-and-forget scope.
    fun autoCheckInBackground(): Job = scope.launch { autoCheck() }

    // checkInBackground (manual) off the fire-and-forget scope.
    fun checkInBackground() { scope.launch { check(manual = true) } }

    // load restores the cache from disk and sets latest/info. Idempotent per instance.
    suspend fun load() = mutex.withLock { loadLocked() }

    // autoCheck runs a schedule-gated background check; returns true only when a network check was actually attempted. Gated on lastAttempt (throttle *attempts*), not on a successful result, so failures can't retry-storm.
    suspend fun autoCheck(): Boolean {
        val due = mutex.withLock {
            loadLocked()
            val d = UpdateSchedule.due(lastAttempt, now())
            if (d) lastAttempt = now() // stamp the attempt before the network call
            d
        }
        // The check runs after the lock is released because Mutex is not reentrant and check takes
        // the same lock; its save then persists the new stamp.
        if (due) check(manual = false)
        return due
    }

    // check fetches the latest release. manual=true drives the Checking/Done/Failed transient status and counts manual rounds. latest lands on a success in both modes.
    suspend fun check(manual: Boolean) {
        mutex.withLock {
            loadLocked()
            if (manual) _state.update { it.copy(status = CheckStatus.Checking) }
            // The fetch runs while the mutex is held, so loading, checks and saves wait for this
            // request to finish.
            val r = withContext(Dispatchers.IO) { fetchLatest() }
            // On failure r is null and the state is left alone, so a failed check keeps the cached
            // latest and info instead of clearing them through withLatest(null).
            if (r != null) _state.update { it.withLatest(r) }
            if (manual) {
                _state.update {
                    it.copy(
                        status = if (r != null) CheckStatus.Done else CheckStatus.Failed,
                        manualRounds = it.manualRounds + 1,
                    )
                }
            }
            // Saves even after a failed fetch, so the stamped lastAttempt persists alongside the
            // unchanged latest.
            save()
        }
    }

    // fetchLatest returns the parsed release, or null on any failure (network / HTTP error / parse). The blocking fetch is called on Dispatchers.IO.
    internal fun fetchLatest(): ReleaseInfo? = runCatching { Releases.fromGitHub(get(releaseApi), supportedAbis) }.getOrNull()

    private fun get(url: String): String {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "Mika/$currentVersion")
            .header("Accept", "application/vnd.github+json")
            .header("X-GitHub-Api-Version", "2022-11-28")
            .build()
        client.newCall(req).execute().use {
            // A non-2xx status or a missing body throws here, and the runCatching in fetchLatest
            // turns that into null.
            if (!it.isSuccessful) error("HTTP ${it.code}")
            return it.body?.string() ?: error("empty body")
        }
    }

    // withLatest records the result and sets info only when strictly newer. A nil/older/equal release clears info (never an "upgrade to <current>" banner) but is still recorded as latest.
    private fun UpdateState.withLatest(r: ReleaseInfo?): UpdateState {
        // For current version 1.2.0, a release 1.3.0 sets info only if AppVersion.isNewer returns
        // true, while a release 1.2.0 leaves info null but still becomes latest.
        val info = if (r != null && AppVersion.isNewer(r.version, currentVersion)) r else null
        return copy(latest = r, update = info)
    }

    private fun loadLocked() {
        if (loaded) return
        loaded = true
        // On a missing or unreadable file this returns early, so lastAttempt stays null and
        // UpdateSchedule.due decides what a null attempt means.
        val text = runCatching { file.readText() }.getOrNull() ?: return
        val root = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        // An absent or non-numeric value yields null rather than failing the load.
        lastAttempt = (root["lastAttempt"] as? JsonPrimitive)?.longOrNull
        // Restore the cached release with the shared ReleaseInfo codec.
        val latest = (root["latest"] as? JsonObject)?.let { Releases.fromJson(it) }
        // info is recomputed against the running version, so after the app upgrades to the cached
        // release its banner disappears.
        _state.update { it.withLatest(latest) }
    }

    private fun save() {
        // Null values are left out as keys, and loadLocked reads an absent key back as null.
        val root = buildJsonObject {
            lastAttempt?.let { put("lastAttempt", it) }
            // Store the release with the shared ReleaseInfo codec.
            _state.value.latest?.let { put("latest", Releases.toJson(it)) }
        }
        // Temp write + rename, falling back to a direct write if the rename fails; errors are ignored.
        runCatching {
            file.parentFile?.mkdirs()
            // The temp file sits beside the target, so the rename stays within one directory.
            val tmp = File(file.path + ".tmp")
            tmp.writeText(root.toString())
            if (!tmp.renameTo(file)) {
                file.writeText(root.toString())
                tmp.delete()
            }
        }
    }

    // Supplies the default client parameter, so tests can inject their own OkHttpClient instead.
    companion object {
        const val RELEASE_API = "https://api.github.com/repos/example-owner/Mika/releases/latest"

        // NetProxy-backed client with 5s connect, 8s read and 10s call timeouts.
        fun defaultClient(): OkHttpClient = NetProxy.shared.client(
            OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.SECONDS),
        )
    }
}
