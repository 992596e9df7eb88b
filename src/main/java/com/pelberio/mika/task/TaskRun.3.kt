/*
 * Brings up the phone side of one task run and returns the screen the agent drives. It reuses or
 * acquires the shared helper shell binding, waits for the shell and the accessibility service, and
 * only then registers the run with recovery. It then builds an AndroidScreen whose callbacks route
 * package claims, clipboard saves, audio muting and typing pace back into the service and
 * recovery. The volatile fields are shared with the binder death callback, which can run on
 * another thread. The Ref.ObjectRef parameters hand partial results back to the caller, because
 * anything stored before a later step throws stays visible to it.
 */
package com.pelberio.mika.task

import android.os.Build
import android.os.IBinder
import android.util.DisplayMetrics
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.phone.a11y.AndroidScreen
import com.pelberio.mika.cap.phone.a11y.PhoneUnavailable
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.display.LazyDisplay
import com.pelberio.mika.cap.phone.shell.ShellBinding
import com.pelberio.mika.core.access.AppAccessDenied
import com.pelberio.mika.core.agent.AgentLoop
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.resource.ResourceScope
import com.pelberio.mika.core.shell.AccessibilityRepair
import com.pelberio.mika.core.shell.HelperRestart
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort
import com.pelberio.mika.core.uistate.PlacePace
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.AppAccessStore
import com.pelberio.mika.shell.IMikaShell
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.ui.StatusCopy
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

class TaskRun(
    private val service: TaskService,
    private val parallel: Boolean,
    private val phoneServices: PhoneServices,
    private val recovery: TaskRecovery,
    private val key: String,
) {
    /**
     * Read by the screen's handed-over check, and a null value counts as not handed over.
     */
    @Volatile private var handoverRef: Takeover? = null
    @Volatile private var job: Job? = null
    @Volatile private var loop: AgentLoop? = null
    @Volatile private var phone: PhoneSide? = null
    /**
     * Only the death recipient writes this flag, and nothing here resets it to false.
     */
    @Volatile private var shellDied = false

    private companion object {
        /**
         * These are getters rather than stored values, so each read calls tr again and uses the
         * language in effect at that moment.
         */
        val WAITING_DISPLAY: String get() = tr(R.string.task_waiting_display)
        val NO_PHONE_HELPER: String get() = tr(R.string.task_no_phone_helper)
        val NO_PHONE_HELPER_USB: String get() = tr(R.string.task_no_phone_helper_usb)
    }

    /** False when there is no access guard yet or it denies the app. */
    private suspend fun previewAllowed(accessGuard: Ref.ObjectRef<AppAccessScreenPort?>): Boolean {
        // With no guard yet, this returns false without checking anything.
        val guard = accessGuard.element ?: return false
        return try {
            guard.checkAppAccess()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (denied: AppAccessDenied) {
            false
        }
    }

    /** Brings up the phone side: the helper shell, accessibility, the agent display
     *  and the audio mute, and hands back the screen the agent works on. */
    private suspend fun connectPhone(
        connection: Ref.ObjectRef<ShellBinding?>,
        shellDeath: Ref.ObjectRef<IBinder.DeathRecipient?>,
        shellBinder: Ref.ObjectRef<IBinder?>,
        side: CoroutineScope,
        metrics: DisplayMetrics,
        appAccess: AppAccessStore,
        states: DeviceStateWatcher,
        shellUp: MutableStateFlow<Boolean>,
        resources: ResourceScope,
        dispatcher: Ref.ObjectRef<ToolDispatcher?>,
        accessGuard: Ref.ObjectRef<AppAccessScreenPort?>,
        mute: Ref.ObjectRef<AudioMute?>,
        pace: OperatingPace,
        skills: GuideCatalog,
    ): AndroidScreen {
        // Anything below Android S fails at once with the too-old message, before any shell is
        // acquired.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) throw PhoneUnavailable(TaskService.TOO_OLD)
        // A binding from an earlier attempt is reused. A new one is stored straight away, so the
        // caller can still release it if a later step throws.
        val conn = connection.element ?: phoneServices.sharedShell.acquire().also { connection.element = it }
        // The wait for the shell is capped at 15 seconds. On timeout the setup prompt is
        // requested, and the error text depends on whether restarting the helper needs a USB
        // command.
        val shell = withTimeoutOrNull(15000L) { conn.awaitShell() }
        if (shell == null) {
            phoneServices.setupPrompt.request()
            throw PhoneUnavailable(
                if (phoneServices.shellControl.restart == HelperRestart.UsbCommand)
                    NO_PHONE_HELPER_USB else NO_PHONE_HELPER,
            )
        }
        // The accessibility service gets up to 5 seconds. The failure message differs depending on
        // whether accessibility is currently enabled.
        val a11y = AccessibilityRepair.awaitService(
            ScreenAccessibility.instance, phoneServices.recovery.accessibilityRepair.phase,
            5000L,
        ) ?: throw PhoneUnavailable(StatusCopy.accessibilityUnavailable(phoneServices.recovery.accessibility.value.enabled))
        recovery.beginRun(shell, key)
        // If the helper process dies, stop the running loop, or the whole job when there is none.
        val recipient = IBinder.DeathRecipient {
            shellDied = true
            val running = loop
            if (running != null) {
                running.cancel()
            } else {
                job?.cancel()
            }
        }
        // The recipient and binder are stored in the refs so the caller can unlink the recipient
        // later.
        shell.asBinder().linkToDeath(recipient, 0)
        shellDeath.element = recipient
        shellBinder.element = shell.asBinder()
        // Warm-up runs in the side scope, so this method does not wait for it. shellUp takes
        // whatever awaitWarm reports.
        side.launch {
            shellUp.value = conn.awaitWarm()
        }
        // The agent display is opened only when first needed, while its size is taken from the
        // metrics up front.
        val disp = LazyDisplay(metrics.widthPixels, metrics.heightPixels) {
            openAgentDisplay(resources, shell, metrics, side, dispatcher, accessGuard, appAccess)
        }
        // The mute comes from recovery and is also stored in the ref, so the caller can reach it
        // apart from the app muter built on top of it.
        val audio = recovery.audioMute(shell, key)
        mute.element = audio
        val audioMute = appMuter(shell, audio)
        val clip = service.clipLock
        val caps = AndroidScreen(a11y, shell, disp, { held: Boolean ->
            recovery.markClipHeld(held)
        }, clip, parallel, { pkg: String ->
            service.reservePackage(pkg, key, stillUsed(shell, pkg, null))
        }, { pkg: String, user: Int ->
            service.reservePackage(claimKey(pkg, user), key, stillUsed(shell, pkg, user))
        }, { original: String, ours: String ->
            recovery.saveClip(original, ours)
        }, { handoverRef?.handedOver == true }, null, { given: String? ->
            // An app's own pace from the guides wins over the default typing pace.
            pace.typing(PlacePace.of(given?.let { skills.appPace(it) }))
        }, audioMute::muteApp, audioMute::restoreApp, appAccess,
            { pkg: String, user: Int? -> service.packageFree(claimKey(pkg, user), key, stillUsed(shell, pkg, user)) },
            { pkg, user, title, detail -> confirmAppOpen(pkg, user, title, detail) })
        // The phone side is published to the field before watchTarget receives it.
        val phoneSide = PhoneSide(shell, a11y, caps, disp, audioMute)
        phone = phoneSide
        watchTarget(phoneSide, states)
        return caps
    }

    /** Claims are kept apart per user: "pkg" without a user, "pkg@user" with one. */
    private fun claimKey(pkg: String, user: Int?): String =
        if (user == null) pkg else "$pkg@$user"

    /** The package counts as still in use while the helper reports a display for it. */
    private fun stillUsed(shell: IMikaShell, pkg: String, user: Int?): () -> Boolean = {
        runCatching {
            // A failing shell call counts as -1, so the package is then treated as free. Display 0
            // and above count as in use.
            if (user == null) shell.displayOfPackage(pkg) else shell.displayOfPackageInUser(pkg, user)
        }.getOrDefault(-1) >= 0
    }
}
