/*
 * Downloads release APKs into cache/updates and hands them to the system package installer. A
 * download runs either in the background through ProxiedApkDownload (start/state/cancel) or in
 * the caller's coroutine (fetch). install writes the APK into a PackageInstaller session; when the
 * system asks the user to confirm, the confirmation screen is opened. dropInstalled removes APKs
 * whose version is not newer than the running app.
 */
package com.pelberio.mika.about

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.content.ContextCompat
import com.pelberio.mika.BuildConfig
import com.pelberio.mika.core.net.NetProxy
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class ApkUpdater(context: Context) {
    private val context = context.applicationContext
    private val dir = File(this.context.cacheDir, "updates")
    private val http: OkHttpClient by lazy {
        NetProxy.shared.client(
            OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS),
        )
    }
    private val download by lazy { ProxiedApkDownload(http) }
    private var receiverRegistered = false

    fun fileFor(release: ReleaseInfo): File = File(dir, "Mika-${release.version.replace(Regex("[^0-9A-Za-z._-]"), "_")}.apk")

    /** Starts (or restarts) the background download of the release's APK. */
    fun start(release: ReleaseInfo) {
        val url = release.apkUrl ?: return
        dir.mkdirs()
        download.start(url, fileFor(release))
    }

    fun state(release: ReleaseInfo): ApkDownloadState = download.state(fileFor(release))

    fun cancel() = download.cancel()

    /** Downloads the APK in this coroutine unless it is already there; true when it is ready. */
    suspend fun fetch(release: ReleaseInfo): Boolean {
        val url = release.apkUrl ?: return false
        val file = fileFor(release)
        if (file.isFile) return true
        dir.mkdirs()
        return runCatching { ProxiedApkDownload.fetch(http, url, file) { _, _ -> } }.isSuccess && file.isFile
    }

    /** Hands the downloaded APK to the package installer; false when it is missing or refused. */
    fun install(release: ReleaseInfo): Boolean {
        val file = fileFor(release)
        if (!file.isFile) return false
        return runCatching {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            val id = installer.createSession(params)
            try { installer.openSession(id).use { session ->
                session.openWrite("base.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                registerReceiver()
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                val status = PendingIntent.getBroadcast(context, id,
                    Intent(action()).setPackage(context.packageName), flags)
                session.commit(status.intentSender)
            } } catch (e: Exception) {
                runCatching { installer.abandonSession(id) }
                throw e
            }
        }.isSuccess
    }

    /** Deletes downloaded APKs of versions that are not newer than this build. */
    fun dropInstalled() {
        dir.listFiles()?.forEach { f ->
            val version = f.name.removePrefix("Mika-").removeSuffix(".apk").removeSuffix(".part")
            if (!AppVersion.isNewer(version, BuildConfig.VERSION_NAME)) f.delete()
        }
    }

    private fun action() = "${context.packageName}.UPDATE_INSTALL_STATUS"

    @Synchronized
    private fun registerReceiver() {
        if (receiverRegistered) return
        receiverRegistered = true
        ContextCompat.registerReceiver(context, object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // The system needs the user's confirmation: open its screen.
                if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    @Suppress("DEPRECATION")
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                    runCatching { c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }
            }
        }, IntentFilter(action()), ContextCompat.RECEIVER_NOT_EXPORTED)
    }
}
