/*
 * The hub of phone control the app builds once (MikaApp.phone): the helper hub and the built-in
 * shell manager that starts the helper over wireless debugging or root, the shell control the
 * screens drive, the shared shell task runs hold, pairing, accessibility recovery with its
 * consent settings, and the setup prompt. of reaches it from any context through the application.
 * openAgentSide opens the phone's agent side for a session outside a task run: the helper shell,
 * the accessibility service and a screen on an agent display opened when first needed.
 */
package com.pelberio.mika.cap.phone

import android.content.Context
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.Display
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.a11y.AndroidScreen
import com.pelberio.mika.cap.phone.a11y.PhoneUnavailable
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.cap.phone.display.LazyDisplay
import com.pelberio.mika.cap.phone.setup.BuiltinShellManager
import com.pelberio.mika.cap.phone.setup.PairingCoordinator
import com.pelberio.mika.cap.phone.setup.PhoneRecovery
import com.pelberio.mika.cap.phone.setup.PhoneSetupPrompt
import com.pelberio.mika.cap.phone.setup.RecoverySettings
import com.pelberio.mika.cap.phone.shell.HelperHub
import com.pelberio.mika.cap.phone.shell.SharedShell
import com.pelberio.mika.core.shell.BuiltinShellControl
import com.pelberio.mika.core.uistate.PlacePace
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.AppAccessStore
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.shell.IMikaShell
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

class PhoneServices(context: Context) {
    /** Implemented by the application that holds the one instance. */
    interface Owner {
        val phone: PhoneServices
    }

    private val app = context.applicationContext

    val hub = HelperHub(app)

    val recoverySettings = RecoverySettings(app)

    val shellManager = BuiltinShellManager(app, hub) { recoverySettings.consent.value }

    val shellControl: BuiltinShellControl get() = shellManager.engine

    val sharedShell = SharedShell(hub, shellManager::need)

    val pairing = PairingCoordinator(shellControl, CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate))

    val recovery = PhoneRecovery(app, hub, shellControl) { recoverySettings.consent.value }

    val setupPrompt = PhoneSetupPrompt(app)

    /** The phone as an agent outside a task run works it; -1 while no agent display is open. */
    class AgentSide(val shell: IMikaShell, val a11y: ScreenAccessibility, val screen: AndroidScreen) {
        val agentDisplayId: Int get() = screen.display.current?.displayId ?: -1
    }

    /**
     * Waits up to 15 seconds for the helper shell and 5 for the accessibility service, then builds
     * the screen. It claims no apps, mutes none and refuses an app that needs the user's say.
     */
    suspend fun openAgentSide(appAccess: AppAccessStore): AgentSide {
        val shell = withTimeoutOrNull(15_000L) { sharedShell.acquire().awaitShell() }
            ?: throw PhoneUnavailable(tr(R.string.task_no_phone_helper))
        val a11y = withTimeoutOrNull(5_000L) { ScreenAccessibility.instance.filterNotNull().first() }
            ?: throw PhoneUnavailable("The accessibility service is not running.")
        val metrics = DisplayMetrics()
        app.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics)
        val display = LazyDisplay(metrics.widthPixels, metrics.heightPixels) {
            AgentDisplay(app, shell, metrics.widthPixels, metrics.heightPixels, metrics.densityDpi)
        }
        val pace = FeatureFlags.get(app).operatingPace()
        val screen = AndroidScreen(
            a11y, shell, display, clipHeld = {}, clipLock = ReentrantLock(), checkOtherTasks = false,
            claim = { true }, claimInUser = { _, _ -> true }, saveClip = { _, _ -> }, handedOver = { false },
            contextMenu = null, typingPace = { pace.typing(PlacePace.Normal) }, muteApp = {}, restoreApp = {},
            appAccess = appAccess, packageFree = { _, _ -> true }, confirmAppOpen = { _, _, _, _ -> false },
        )
        return AgentSide(shell, a11y, screen)
    }

    companion object {
        fun of(context: Context): PhoneServices = (context.applicationContext as Owner).phone
    }
}
