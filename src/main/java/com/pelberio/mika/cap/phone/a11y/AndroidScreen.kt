/*
 * The phone screen port of one task run: reads the agent display through the accessibility
 * service (elements, top package, a tree fingerprint), captures its frames, opens links and apps
 * there through the helper shell, and tracks the app the run works in (target). Package claims,
 * clipboard saves, audio muting, typing pace, app access and opening confirmations are callbacks
 * into the task service. A pick between app copies that only the user can make is published in
 * userPick until the user makes it.
 */
package com.pelberio.mika.cap.phone.a11y

import android.graphics.Bitmap
import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.cap.phone.display.LazyDisplay
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.ScreenPeek
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.core.uistate.UiElement
import com.pelberio.mika.core.uistate.UiSnapshot
import com.pelberio.mika.settings.AppAccessStore
import com.pelberio.mika.shell.IMikaShell
import java.io.ByteArrayOutputStream
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

class AndroidScreen(
    private val a11y: ScreenAccessibility,
    shell: IMikaShell,
    internal val display: LazyDisplay<AgentDisplay>,
    private val clipHeld: (Boolean) -> Unit,
    private val clipLock: ReentrantLock,
    /** Parallel runs must claim the apps they open. */
    internal val checkOtherTasks: Boolean,
    private val claim: (String) -> Boolean,
    private val claimInUser: (String, Int) -> Boolean,
    private val saveClip: (String, String) -> Unit,
    private val handedOver: () -> Boolean,
    private val contextMenu: ContextEditMenu?,
    private val typingPace: (String?) -> LongRange,
    private val muteApp: (String) -> Unit,
    private val restoreApp: (String) -> Unit,
    private val appAccess: AppAccessStore,
    private val packageFree: (String, Int?) -> Boolean,
    private val confirmAppOpen: suspend (String, Int?, String, String) -> Boolean,
) : ScreenPort {
    /** The app the run works in: package, task and Android user. */
    data class TargetApp(val packageName: String, val taskId: Int, val userId: Int)

    /** An app whose copy the user has to pick. */
    data class UserPick(val app: String)

    sealed interface PickResult {
        /** The pick settled without the user. */
        data object Done : PickResult

        /** The user has to finish the pick for [app] on the screen. */
        data class NeedsUser(val app: String) : PickResult
    }

    internal val shell = ScreenShell(shell)

    internal val _target = MutableStateFlow<TargetApp?>(null)
    val target: StateFlow<TargetApp?> = _target.asStateFlow()

    private val _userPick = MutableStateFlow<UserPick?>(null)
    val userPick: StateFlow<UserPick?> = _userPick.asStateFlow()

    internal var targetPackage: String? = null
    internal var requestedUser: Int? = null

    /** Set when a launch began (System.nanoTime); a frame newer than it is awaited. */
    @Volatile
    internal var frameGuardSince: Long? = null

    @Volatile
    private var captureError: String? = null

    /** The packages the run has opened. */
    private val accessed = LinkedHashSet<String>()

    internal val settingsPackage = "com.android.settings"

    /** Packages of the system's app chooser, which never count as an opened app. */
    internal val systemPickers = setOf("android", "com.android.intentresolver", "com.google.android.intentresolver")

    /** The agent display's id, or the main display before it is open. */
    internal val displayId: Int get() = display.current?.displayId ?: 0

    internal fun windows() = a11y.windowsOn(displayId)

    internal fun treeHash(): Int = ScreenReader.treeHash(windows())

    internal fun reserve(pkg: String): Boolean {
        val user = requestedUser
        val ok = if (user == null) claim(pkg) else claimInUser(pkg, user)
        if (ok) synchronized(accessed) { accessed += pkg }
        return ok
    }

    /** The package that handles [uri] with [action], if any app does. */
    internal fun linkHandler(action: String?, uri: String?): String? {
        val intent = android.content.Intent(action ?: android.content.Intent.ACTION_VIEW)
        uri?.let { intent.data = android.net.Uri.parse(it) }
        return runCatching {
            a11y.packageManager.resolveActivity(intent, 0)?.activityInfo?.packageName
        }.getOrNull()?.takeUnless { it in systemPickers }
    }

    /** The handler the run may open directly: one the user allows the agent to operate. */
    internal fun allowedLinkHandler(action: String?, uri: String?): String? =
        linkHandler(action, uri)?.takeIf { it !in appAccess.current().blocked }

    internal fun beforeOpen(pkg: String, user: Int?) {
        muteApp(pkg)
    }

    internal fun notOpened(pkg: String, user: Int?) {
        if (packageFree(pkg, user)) restoreApp(pkg)
    }

    /** The Android user of [taskId]'s app; tasks on the agent display run as this app's user. */
    internal fun userOf(taskId: Int): Int = AppCopyReader.myUser

    internal fun hintLinkElsewhere(top: String?, expected: String): String =
        if (top == null) "link_not_opened_in:$expected" else "link_opened_in:$top"

    internal fun ok(hint: String? = null): ActionResult = ActionResult.Done(hint)

    /** Waits until the tree stops changing for a moment, at most [timeoutMs]. */
    internal suspend fun waitStable(timeoutMs: Long) {
        withTimeoutOrNull(timeoutMs) {
            var last = treeHash()
            while (true) {
                delay(QUIET_MS)
                val now = treeHash()
                if (now == last) break
                last = now
            }
        }
    }

    /** Waits for a frame drawn after [since], then drops the guard. */
    internal suspend fun awaitFrameAfter(since: Long) {
        val d = display.current
        if (d != null) {
            val before = d.frames.value
            withTimeoutOrNull(FRAME_WAIT_MS) { d.frames.first { it != null && it !== before } }
        }
        if (frameGuardSince == since) frameGuardSince = null
    }

    /** Waits until the target app shows content on the agent display. */
    suspend fun awaitContent() {
        withTimeoutOrNull(CONTENT_WAIT_MS) {
            while (ScreenReader.topPackage(windows()) == null) delay(QUIET_MS)
        }
        waitStable(CONTENT_WAIT_MS)
    }

    /** Moves [taskId] to [displayId] through the helper. */
    fun moveTaskToDisplay(taskId: Int, displayId: Int): Boolean =
        runCatching { shell.shell.moveTask(taskId, displayId) }.getOrDefault(false)

    /** The packages this run has opened. */
    fun accessPackages(): List<String> = synchronized(accessed) { accessed.toList() }

    /** Waits while a copy pick is pending; NeedsUser when the user has to finish it. */
    suspend fun awaitUserPick(): PickResult {
        val need = _userPick.value ?: return PickResult.Done
        val settled = withTimeoutOrNull(PICK_WAIT_MS) {
            while (ScreenReader.topPackage(windows()) in systemPickers) delay(QUIET_MS)
        }
        if (settled != null) {
            _userPick.value = null
            return PickResult.Done
        }
        return PickResult.NeedsUser(need.app)
    }

    /** The user finished [back]'s pick. */
    fun afterUserStep(back: PickResult.NeedsUser) {
        if (_userPick.value?.app == back.app) _userPick.value = null
    }

    override suspend fun snapshot(): UiSnapshot {
        val windows = windows()
        val elements = ArrayList<UiElement>()
        for (w in windows) {
            ScreenReader.visit(w.root ?: continue) { n ->
                val name = (n.text ?: n.contentDescription)?.toString()?.trim().orEmpty()
                if (n.isVisibleToUser && (name.isNotEmpty() || n.isClickable || n.isEditable)) {
                    elements += UiElement("@e${elements.size + 1}", name)
                }
            }
        }
        return UiSnapshot(ScreenReader.topPackage(windows), display.width, display.height, elements)
    }

    override suspend fun screenshotPng(): ByteArray? {
        if (isProtected()) {
            captureError = "app_access_protected"
            return null
        }
        val frame: Bitmap = display.get().frames.value ?: run {
            captureError = "display_capture_unavailable"
            return null
        }
        captureError = null
        return ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    override suspend fun isProtected(): Boolean {
        val access = appAccess.current()
        val top = ScreenReader.topPackage(windows()) ?: return false
        return !access.available || top in access.blocked
    }

    override fun peek(): ScreenPeek = ScreenPeek(captureError)

    companion object {
        val IN_USE_BY_OTHER: ActionResult = ActionResult.Failed("app_in_use_by_other_task")

        private const val QUIET_MS = 150L
        private const val FRAME_WAIT_MS = 1_000L
        private const val CONTENT_WAIT_MS = 3_000L
        private const val PICK_WAIT_MS = 2_000L
    }
}
