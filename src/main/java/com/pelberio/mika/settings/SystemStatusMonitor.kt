/*
 * Keeps one StateFlow snapshot of the device and app conditions the settings screen depends on,
 * and read() rebuilds the whole snapshot on every trigger. start() registers one shared
 * ContentObserver on four setting URIs and subscribes to the accessibility-instance and
 * shell-status flows, and every one of these sources leads to refresh(). stop() cancels those
 * subscriptions and unregisters the observer. A second start() while running returns at once, so
 * calls are expected to pair start with stop.
 */
package com.pelberio.mika.settings

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.UserManager
import android.provider.Settings

import com.pelberio.mika.a11y.MikaAccessibilityService
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.setup.DeveloperSettings
import com.pelberio.mika.cap.phone.setup.PairingNotifier
import com.pelberio.mika.core.shell.BuiltinShellControl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** 把权限状态变成响应式的。 */
class SystemStatusMonitor(
    context: Context,
    private val shell: BuiltinShellControl,
) {
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())

    /**
     * The flow is seeded at construction, so status has a value before start(). This depends on
     * app being set on an earlier line, since read() uses it.
     */
    private val _status = MutableStateFlow(read())
    val status: StateFlow<SystemStatus> = _status.asStateFlow()

    private var scope: CoroutineScope? = null

    // 四条设置项都只说"该重读了"，共用同一个观察者。
    private val a11ySetting = object : ContentObserver(main) {
        // Runs on the main looper because the observer is built with the main Handler, so
        // refresh() writes the flow on the same thread as the coroutine collectors.
        override fun onChange(selfChange: Boolean) = refresh()
    }

    fun start() {
        if (scope != null) return
        // SupervisorJob stops one failing collector from cancelling the other, and Main.immediate
        // runs refresh inline when the caller is already on the main thread.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        scope = s

        app.contentResolver.registerContentObserver(
            Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
            false, a11ySetting,
        )

        // 无障碍服务实例起停时重读
        ScreenAccessibility.instance.onEach { refresh() }.launchIn(s)
        app.contentResolver.registerContentObserver(DeveloperSettings.developerOptionsUri, false, a11ySetting)
        app.contentResolver.registerContentObserver(DeveloperSettings.wirelessDebuggingUri, false, a11ySetting)
        app.contentResolver.registerContentObserver(DeveloperSettings.usbDebuggingUri, false, a11ySetting)
        shell.status.onEach { refresh() }.launchIn(s)

        // Reads once more after every registration, so a change that lands between construction
        // and registration is not missed.
        refresh()
    }

    fun stop() {
        scope?.cancel()
        scope = null
        // A single unregister call detaches the shared observer from all four URIs it was
        // registered on.
        app.contentResolver.unregisterContentObserver(a11ySetting)
    }

    fun refresh() {
        _status.value = read()
    }

    private fun read() = SystemStatus(
        sdkInt = Build.VERSION.SDK_INT,
        builtinShell = shell.status.value,
        accessibility = accessibilityState(),
        userLocked = userLocked(),
        notificationsAllowed = app.getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled(),
        attentionLowered = channelLowered("task_attention"),
        resultLowered = channelLowered("task_result_v2"),
        pairingChannel = PairingNotifier.ensureChannel(app).health,
        attentionImportance = channelImportance("task_attention"),
        resultImportance = channelImportance("task_result_v2"),
        progressImportance = channelImportance("task_progress"),
        developerOptions = DeveloperSettings.developerOptions(app.contentResolver),
        wirelessDebugging = DeveloperSettings.wirelessDebugging(app.contentResolver),
        wirelessDebuggingMissing = DeveloperSettings.wirelessDebuggingMissing(app.contentResolver),
        developerOptionsPageMissing = DeveloperSettings.developerOptionsPageMissing(app.packageManager),
        usbDebugging = DeveloperSettings.usbDebugging(app.contentResolver),
        restrictedSettings = restrictedSettings(),
        restart = shell.restart,
        rootStart = shell.rootStart,
    )

    /** 没有通道就给 null。 */
    private fun channelImportance(id: String): Int? =
        app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(id)?.importance

    /**
     * A missing channel yields false through the == true. For example, a channel at
     * IMPORTANCE_DEFAULT (3) is below IMPORTANCE_HIGH (4) and counts as lowered.
     */
    private fun channelLowered(id: String): Boolean =
        app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(id)?.let { it.importance < NotificationManager.IMPORTANCE_HIGH } == true

    /**
     * 13 起查受限设置的 app op；只有读成 0（允许）才算放行。
     */
    private fun restrictedSettings(): Boolean {
        // Below API 33 this always reports not restricted, without querying anything.
        if (Build.VERSION.SDK_INT < 33) return false
        val decided = runCatching {
            // runCatching together with the NoThrow variant means that a thrown error or a missing
            // AppOpsManager both end as null.
            app.getSystemService(AppOpsManager::class.java)?.unsafeCheckOpNoThrow(
                "android:access_restricted_settings", Process.myUid(), app.packageName,
            )
        }.getOrNull()
        // 读不出来按"拦了"算。
        return decided == null || decided != AppOpsManager.MODE_ALLOWED
    }

    private fun accessibilityState(): AccessibilityState {
        // 有活的实例就是已开启；只在设置里登记着只算已启用未运行。
        if (ScreenAccessibility.instance.value != null) return AccessibilityState.On
        val flat = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        // For example, "a/.A:b/.B" splits into two component names, and pieces that fail to parse
        // are dropped. A null setting becomes "", which yields an empty list, so the result is
        // Off.
        val enabled = flat.orEmpty().split(':').mapNotNull { ComponentName.unflattenFromString(it.trim()) }
        // Only this app's own service component is matched, so other enabled services never count.
        return if (ComponentName(app, MikaAccessibilityService::class.java) in enabled) {
            AccessibilityState.EnabledNotRunning
        } else {
            AccessibilityState.Off
        }
    }

    /** 只有明确读到未解锁才算已锁；读不出来按未锁算。 */
    private fun userLocked(): Boolean = runCatching {
        // A missing UserManager gives null, which is not equal to false, so it counts as unlocked,
        // as does any thrown exception.
        app.getSystemService(UserManager::class.java)?.isUserUnlocked == false
    }.getOrDefault(false)
}
