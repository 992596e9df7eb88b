/*
 * Downloads an APK through OkHttp into a sibling file ending in .part, and renames it onto the
 * target only after the whole body has arrived, so a file at the target path means a finished
 * download. start cancels any previous run, builds a client bound to the given WiFi network when
 * one is passed, and launches fetch on the scope. fetch reports progress through a callback that
 * writes the volatile counters read by state. cancel stops both the coroutine and the in-flight
 * OkHttp call and removes the partial file.
 */
package com.pelberio.mika.about

import android.net.Network
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 应用内 APK 下载，经 OkHttp 完成，可走系统默认网络或指定的 WiFi（及其代理）。
 * 进度经 [state] 读取；[start] 至 [cancel] 之间有效。
 */
class ProxiedApkDownload(
    private val http: OkHttpClient,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /**
     * Written from the download coroutine and read by state on other threads, hence volatile. call
     * is set by fetch before execute, so cancel can abort a blocking read.
     */
    @Volatile private var call: Call? = null
    @Volatile private var job: Job? = null
    @Volatile private var target: File? = null
    @Volatile private var bytes: Long = 0
    /**
     * -1 means the length is unknown, the same value OkHttp's contentLength gives for chunked
     * responses.
     */
    @Volatile private var total: Long = -1

    /** 开始 / 重启下载。[wifi] 非空则走该 WiFi socket，否则系统默认；[wifiProxy] 为该 WiFi 下
     *  选定的代理（不得为 SOCKS）。 */
    fun start(url: String, file: File, wifi: Network? = null, wifiProxy: Proxy = Proxy.NO_PROXY) {
        // Captured before cancel so the new job can wait for the old one to unwind, including its
        // finally that deletes .part, before it writes the same path.
        val prev = job
        cancel()
        target = file
        bytes = 0
        total = -1
        val client = if (wifi != null) {
            // Throws IllegalArgumentException for a SOCKS proxy before anything is launched.
            require(wifiProxy.type() != Proxy.Type.SOCKS)
            http.newBuilder()
                .proxy(wifiProxy)
                .socketFactory(wifi.socketFactory)
                // 经该 WiFi 解析域名；新连接池，不复用其它网络上的连接。
                .dns(object : Dns {
                    override fun lookup(hostname: String): List<InetAddress> =
                        wifi.getAllByName(hostname).toList()
                })
                .connectionPool(ConnectionPool())
                .build()
        } else http
        job = scope.launch {
            prev?.join()
            // Reset again after the join, because the old job's progress callback may have written
            // the counters after the reset above.
            bytes = 0
            total = -1
            // Non-cancellation failures are swallowed, so the job ends without a file and state
            // reports Failed. Cancellation is rethrown so the coroutine finishes as cancelled.
            runCatching {
                fetch(
                    client, url, file,
                    onCall = { c -> call = c },
                    progress = { done, all -> bytes = done; total = all },
                )
            }.onFailure { if (it is CancellationException) throw it }
        }
    }

    /** 该目标的当前状态：下载中 / 已完成 / 未开始（视作失败）。文件改名是落盘的原子边界。 */
    fun state(file: File): ApkDownloadState {
        // File equality is by path, so only the file passed to the latest start shows as
        // Downloading.
        val running = job?.isActive == true && target == file
        return when {
            running -> ApkDownloadState(DownloadPhase.Downloading, bytes, total)
            // Ready reports the file length as both done and total.
            file.isFile -> ApkDownloadState(DownloadPhase.Ready, file.length(), file.length())
            else -> ApkDownloadState(DownloadPhase.Failed)
        }
    }

    /** 取消下载，并清掉 .part（下一次必然重新下载）。 */
    fun cancel() {
        job?.cancel()
        call?.cancel()
        call = null
        // target is not cleared, so a later cancel deletes the same .part path again.
        target?.let { File(it.path + PART).delete() }
    }

    companion object {
        private const val PART = ".part"

        /** 下载到 [file]，进度回调 [progress]；落盘前已校验 HTTP 2xx。
         *  写到 .part，整包收齐（读到 EOF + 字节数对得上 Content-Length）才原子改名 → 原文件。 */
        suspend fun fetch(
            http: OkHttpClient,
            url: String,
            file: File,
            onCall: (Call) -> Unit = {},
            progress: (Long, Long) -> Unit,
        ) {
            val part = File(file.path + PART)
            try {
                // onCall runs before execute, so the Call is published before the thread blocks.
                http.newCall(Request.Builder().url(url).build()).also(onCall).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                    val body = resp.body ?: throw IOException("empty body")
                    val size = body.contentLength() // -1 = 未知（chunked）
                    var done = 0L
                    progress(0L, size)
                    body.byteStream().use { input ->
                        FileOutputStream(part).use { out ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                // Checked once per 64 KiB read, so coroutine cancellation stops
                                // the loop between chunks.
                                currentCoroutineContext().ensureActive()
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                progress(done, size)
                            }
                        }
                    }
                    // 对得上 Content-Length 才算收齐（长度未知时只能信 EOF）。
                    if (size >= 0 && done != size) throw IOException("incomplete download")
                }
                // For example, with a Content-Length of 1000 and EOF at 600 bytes, the length
                // check throws before this point. The rename is then never reached and any
                // existing file stays as it was.
                if (!part.renameTo(file)) throw IOException("cannot move download")
            } finally {
                // After a successful rename, .part no longer exists and this does nothing. On any
                // failure it removes the partial data.
                part.delete()
            }
        }
    }
}
