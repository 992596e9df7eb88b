/*
 * Wires the app side of the built-in shell: an Android implementation of the shell platform
 * contract, plus the engine, root control and USB start script built on it. start() runs once and
 * only on Android 12 or later. It registers observers for the wireless debugging setting and for
 * Wi-Fi networks, which ask the engine to refresh its connection, and then starts the engine.
 * Every adb connection goes through AdbConnectPort, which is given a one-shot manual port, the
 * adbd TLS port property, mDNS, a cached port and a local port scan, and reports its candidates
 * and scanning state back through callbacks. Helper launches over adb or su pass a one-time nonce
 * on stdin and wait up to 15 seconds for hub.shell to change to a different helper.
 */
package com.pelberio.mika.cap.phone.setup

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.util.Log

import com.pelberio.mika.cap.phone.shell.HelperHub
import com.pelberio.mika.cap.phone.shell.adb.AndroidAdb
import com.pelberio.mika.cap.phone.shell.adb.NsdAdbServiceFinder
import com.pelberio.mika.core.adb.AdbConnectPort
import com.pelberio.mika.core.adb.AdbConnection
import com.pelberio.mika.core.adb.AdbPairing
import com.pelberio.mika.core.adb.AdbTls
import com.pelberio.mika.core.adb.ConnectCandidates
import com.pelberio.mika.core.adb.LocalPortScan
import com.pelberio.mika.core.adb.NioPortScanner
import com.pelberio.mika.core.adb.PortCache
import com.pelberio.mika.core.shell.BuiltinShellEngine
import com.pelberio.mika.core.shell.BuiltinShellPlatform
import com.pelberio.mika.core.shell.HelperHandoff
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.core.shell.RecoveryConsent
import com.pelberio.mika.core.shell.RootStart
import com.pelberio.mika.core.shell.ShellCommandRunner
import com.pelberio.mika.core.shell.SuAnswer
import com.pelberio.mika.core.shell.SuProbe
import com.pelberio.mika.core.shell.WirelessDebuggingAutoOn

import java.io.File
import java.net.Inet4Address
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * app 侧 [BuiltinShellPlatform] 实现与引擎装配 —— 核心判定与状态机在
 * [com.pelberio.mika.core.shell.BuiltinShellEngine]。
 */
class BuiltinShellManager(
    context: Context,
    private val hub: HelperHub,
    private val consent: () -> RecoveryConsent,
) {
    /**
     * Only the application context is kept, so the observers, preferences and system services used
     * below never reference the context that was passed in.
     */
    private val app = context.applicationContext

    /** 是否正在扫描端口 */
    private val _scanningPorts = MutableStateFlow(false)
    val scanningPorts: StateFlow<Boolean> = _scanningPorts.asStateFlow()

    /**
     * With a SupervisorJob, one failed child coroutine does not cancel the scope's other children.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** 上次连接尝试拿到的候选 */
    @Volatile
    var lastConnectCandidates: ConnectCandidates? = null
        private set

    /** 上次起 helper 的进度 token */
    @Volatile
    var lastHelperLaunchStage: String? = null
        private set

    /**
     * The callback reads the lazy engine, so a root change that arrives before anything else has
     * touched the engine builds it at that point.
     */
    val root = RootControl(app, scope) { engine.rootChanged() }
    val usbScript = UsbStartScript(app, hub)

    /**
     * The three callbacks write the connect candidates, the scanning flag and the launch stage
     * back into this manager's public state.
     */
    private val platform by lazy {
        AndroidPlatform(
            app,
            hub,
            root,
            { lastConnectCandidates = it },
            { _scanningPorts.value = it },
            { lastHelperLaunchStage = it },
        )
    }

    /** 自动开启「无线调试」 */
    val wirelessAutoOn by lazy {
        // The hooks are, in order: the user's consent, the WRITE_SECURE_SETTINGS grant, the Wi-Fi
        // check, and the action that turns the setting on.
        WirelessDebuggingAutoOn(
            { consent().wants(RecoveryCapability.AutoWirelessDebugging) },
            { app.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED },
            platform::wifiConnected,
            { DeveloperSettings.turnOnWirelessDebugging(app.contentResolver) },
        )
    }

    val engine: BuiltinShellEngine by lazy {
        BuiltinShellEngine(
            platform,
            hub.shell,
            scope,
            Dispatchers.IO,
            wirelessAutoOn = wirelessAutoOn,
        )
    }

    /** 经 adb exec 跑一条命令并取回输出 */
    val commandRunner: ShellCommandRunner = object : ShellCommandRunner {
        // Each call opens a fresh adb connection and closes it after reading the output, so
        // connection failures are thrown to the caller; it also uses up any pending manual port.
        override suspend fun exec(command: String): String =
            withContext(Dispatchers.IO) {
                platform.connect().use { conn -> conn.exec(command).readAll() }
            }
    }

    fun need() {
        engine.need()
        usbScript.refresh()
    }

    /** 用给定端口再连一次 */
    suspend fun connectWithPort(port: Int) {
        // The port must be stored before retry(), because connect() reads it only once, through
        // getAndSet(null).
        platform.manualPort.set(port)
        engine.retry()
    }

    private var started = false

    @Synchronized
    fun start() {
        // Together with @Synchronized, the flag makes repeated calls no-ops; below Android 12
        // nothing is registered and started stays false.
        if (started || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        started = true
        usbScript.start()
        root.refresh()
        // Captured once so the callbacks below call the same engine instance without going back
        // through the lazy delegate.
        val eng = engine
        // 无线调试开关变化
        app.contentResolver.registerContentObserver(
            DeveloperSettings.wirelessDebuggingUri,
            false,
            object : ContentObserver(Handler(Looper.getMainLooper())) {
                override fun onChange(selfChange: Boolean) {
                    eng.refreshConnection()
                }
            },
        )
        // WiFi 网络变化
        runCatching {
            // INTERNET is removed from the request so Wi-Fi networks without internet access still
            // trigger a refresh; if registration throws, it is swallowed and the engine still
            // starts.
            app.getSystemService(ConnectivityManager::class.java)!!.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        eng.refreshConnection()
                    }

                    override fun onLost(network: Network) {
                        eng.refreshConnection()
                    }
                },
            )
        }
        // The engine starts only after both observers are in place.
        eng.start()
    }

    /** app 侧方法 —— 核心平台契约的实现 */
    private class AndroidPlatform(
        private val app: Context,
        private val hub: HelperHub,
        private val root: RootControl,
        private val candidates: (ConnectCandidates) -> Unit,
        private val scanning: (Boolean) -> Unit,
        private val launchStage: (String) -> Unit,
    ) : BuiltinShellPlatform {

        /** 手动给的端口（一次性，[connect] 取一次即清空） */
        val manualPort = AtomicReference<Int?>(null)

        /**
         * Scanned hosts are localhost plus this device's Wi-Fi IPv4 addresses; the range text is
         * null when the proc file can't be read.
         */
        private val scan = LocalPortScan(
            NioPortScanner(),
            ::localHosts,
            { LocalPortScan.parseRange(portRangeText()) },
        )

        /**
         * Holds the keys "port", "paired" and "usbStarted".
         */
        private val prefs: SharedPreferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        private val finder = NsdAdbServiceFinder(app)

        private val portCache = object : PortCache {
            // Zero, the default, and any negative value both mean no cached port.
            override fun load(): Int? = prefs.getInt("port", 0).takeIf { it > 0 }
            override fun save(port: Int) {
                prefs.edit().putInt("port", port).apply()
            }
        }

        override fun paired(): Boolean {
            // Below Android 12 this reports unpaired whatever the stored flag says.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
            return prefs.getBoolean("paired", false)
        }

        override fun setPaired(paired: Boolean) {
            prefs.edit().putBoolean("paired", paired).apply()
        }

        override fun rootStart(): RootStart = root.rootStart()

        override fun setRootAnswer(answer: SuAnswer) {
            root.setStartAnswer(answer)
        }

        /**
         * The request is forwarded to root and always reported as accepted.
         */
        override fun requestRootStart(): Boolean {
            root.requestStart()
            return true
        }

        /**
         * 经 su 起 helper：拿不到 su 返回 null；以 shell uid 起来时经 stdin 交 nonce 并有界等 helper 接手。
         */
        override suspend fun launchHelperAsRoot(): SuAnswer? {
            // With no su available, root control is told su is gone and null means it could not be
            // asked at all.
            val su = RootShell.su() ?: run {
                root.suGone()
                return null
            }
            val command = HelperHandoff.rootCommand(
                app.applicationInfo.sourceDir,
                app.packageName,
                Process.myUid(),
                ownCertPin(app),
            )
            val proc = RootShell.start(SuProbe.shellArgs(su, command))
            // The current helper is captured before launch, so the wait below accepts only a
            // different instance, compared by identity.
            val before = hub.shell.value
            return try {
                // The uid read may block for up to 45 s while the user answers the su prompt;
                // running it interruptibly lets coroutine cancellation stop it. A null uid maps to
                // Denied, uid 2000 gets the nonce, and any other uid is WrongUid.
                when (val uid = runInterruptible { RootShell.readUid(proc, ROOT_ASK_MS) }) {
                    null -> SuAnswer.Denied
                    // shell uid
                    2000 -> {
                        proc.outputStream.run {
                            write(HelperHandoff.stdinLine(hub.issueLaunchNonce()))
                            flush()
                        }
                        withTimeoutOrNull(HANDOFF_WAIT_MS) {
                            hub.shell.first { it != null && it !== before }
                        }
                        // Granted is returned even if the handoff wait times out.
                        SuAnswer.Granted
                    }
                    else -> SuAnswer.WrongUid
                }
            } catch (e: TimeoutException) {
                SuAnswer.NoAnswer
            } catch (e: ExecutionException) {
                SuAnswer.Denied
            } finally {
                // Stdin is closed first, then the process gets 2 s to exit before it is destroyed.
                runCatching { proc.outputStream.close() }
                if (!proc.waitFor(2, TimeUnit.SECONDS)) proc.destroy()
            }
        }

        override fun usbStarted(): Boolean = prefs.getBoolean("usbStarted", false)

        override fun setUsbStarted(on: Boolean) {
            prefs.edit().putBoolean("usbStarted", on).apply()
        }

        /** 读 adb_wifi_enabled；未设置时为 null */
        override fun wirelessDebugging(): Boolean? =
            Settings.Global.getString(app.contentResolver, "adb_wifi_enabled")
                ?.let { it == "1" }

        /**
         * If the query throws, Wi-Fi is assumed to be connected.
         */
        override fun wifiConnected(): Boolean = runCatching {
            val cm = app.getSystemService(ConnectivityManager::class.java)!!
            cm.allNetworks.any {
                cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
        }.getOrDefault(true)

        /** mDNS 找配对服务的端口 */
        override suspend fun findPairingPort(timeoutMs: Long): Int? = finder
            .findPorts("_adb-tls-pairing._tcp", timeoutMs)
            .firstOrNull().also {
                // Only the first port mDNS reports is used, and either outcome is logged.
                Log.i(PAIRING_TAG, if (it != null) "found the pairing window on port $it" else "no pairing window within $timeoutMs ms")
            }

        override fun pair(port: Int, code: String) {
            // Pairing uses a separate pairing identity from the one connect uses, and always
            // targets localhost.
            AdbPairing(AndroidAdb.tls(AndroidAdb.pairingIdentity(app)))
                .pair(LOCALHOST, port, code)
        }

        override suspend fun launchHelper() {
            // Stages run preparing, adb_connecting, adb_connected, exec_opened,
            // launch_nonce_written and then handoff_received or handoff_timeout; if a step throws,
            // the last stage shows how far it got.
            launchStage("preparing")
            val tls = AndroidAdb.tls(AndroidAdb.identity(app))
            val command = HelperHandoff.command(
                app.applicationInfo.sourceDir,
                app.packageName,
                Process.myUid(),
                ownCertPin(app),
            )
            launchStage("adb_connecting")
            connect(tls).use { conn ->
                launchStage("adb_connected")
                val before = hub.shell.value
                val stream = conn.exec(command)
                launchStage("exec_opened")
                // 一次性 nonce 经 stdin 递给 helper
                stream.write(HelperHandoff.stdinLine(hub.issueLaunchNonce()))
                launchStage("launch_nonce_written")
                // 有界等待新的 helper 接手
                val handedOff = withTimeoutOrNull(HANDOFF_WAIT_MS) {
                    hub.shell.first { it != null && it !== before }
                }
                // A timeout is only recorded as a stage; the function still returns normally.
                launchStage(if (handedOff != null) "handoff_received" else "handoff_timeout")
            }
        }

        /** 通过 [AdbConnectPort] 找 adb 服务并连上。 */
        suspend fun connect(
            tls: AdbTls = AndroidAdb.tls(AndroidAdb.identity(app)),
        ): AdbConnection = AdbConnectPort(
            ::tlsPort,
            finder,
            portCache,
            candidates = candidates,
            scan = scan,
            manualPort = { manualPort.getAndSet(null) },
            scanning = scanning,
        ).connect({ host, port -> AdbConnection.open(host, port, tls) })

        /**
         * Localhost always comes first; if the network query throws, only localhost is returned.
         */
        private fun localHosts(): List<String> = listOf(LOCALHOST) + runCatching {
            val cm = app.getSystemService(ConnectivityManager::class.java)!!
            cm.allNetworks
                .filter { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
                .flatMap { cm.getLinkProperties(it)?.linkAddresses.orEmpty() }
                .mapNotNull { (it.address as? Inet4Address)?.hostAddress }
        }.getOrDefault(emptyList())

        private fun portRangeText(): String? =
            runCatching { File(PORT_RANGE_FILE).readText() }.getOrNull()

        override fun stopHelper() {
            // Failures while destroying the current helper are swallowed.
            runCatching { hub.shell.value?.destroy() }
        }

        override fun forget() {
            root.turnOffStart()
            hub.forget()

            AndroidAdb.forget(app)

            // The "paired" and "usbStarted" flags are left in place here; only the cached port is
            // removed.
            prefs.edit().remove("port").apply()
        }

        /** 经反射读 SystemProperties 里的 adbd TLS 端口 */
        private fun tlsPort(): Int? = runCatching {
            // Any reflection failure, an empty value or a non-numeric value gives null; for
            // example " 37215\n" is trimmed and parsed to 37215.
            Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, TLS_PORT_PROPERTY) as String?
        }.getOrNull()?.trim()?.toIntOrNull()
    }

    companion object {
        /** 等 helper 接手的上限 */
        private const val HANDOFF_WAIT_MS = 15_000L

        private const val PREFS = "builtin_shell"

        private const val LOCALHOST = "127.0.0.1"
        private const val PAIRING_TAG = "MikaPairing"
        private const val PORT_RANGE_FILE = "/proc/sys/net/ipv4/ip_local_port_range"

        private const val TLS_PORT_PROPERTY = "service.adb.tls.port"

        /** 申 su 后等 uid 行的上限 */
        private const val ROOT_ASK_MS = 45_000L

        /**
         * This is the same Android 12 threshold that start() and paired() check.
         */
        const val MIN_SDK = Build.VERSION_CODES.S
    }
}
