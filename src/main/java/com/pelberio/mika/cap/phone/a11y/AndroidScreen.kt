/*
 * The phone screen port of one task run: reads the agent display through the accessibility
 * service (elements, top package, a tree fingerprint), captures its frames, opens links and apps
 * there through the helper shell, and tracks the app the run works in (target). Package claims,
 * clipboard saves, audio muting, typing pace, app access and opening confirmations are callbacks
 * into the task service. A pick between app copies that only the user can make is published in
 * userPick until the user makes it. The phone tools act on the agent display through it: refs of
 * the latest snapshot are clicked, typed into and scrolled with accessibility actions, points
 * are tapped and swiped and keys pressed with the helper's input command on that display, and
 * apps are listed from the launcher entries and launched there. No action runs while the user
 * holds the screen.
 */
package com.pelberio.mika.cap.phone.a11y

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.cap.phone.display.LazyDisplay
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.tool.HINT_TAP_UNCHANGED
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.InstalledApp
import com.pelberio.mika.core.uistate.ScreenKey
import com.pelberio.mika.core.uistate.ScreenPeek
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.core.uistate.ScrollDirection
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

    /** The nodes of the latest snapshot; ref @eN is the N-th. */
    @Volatile
    private var nodes: List<AccessibilityNodeInfo> = emptyList()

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
        val found = ArrayList<AccessibilityNodeInfo>()
        for (w in windows) {
            ScreenReader.visit(w.root ?: continue) { n ->
                val name = (n.text ?: n.contentDescription)?.toString()?.trim().orEmpty()
                if (n.isVisibleToUser && (name.isNotEmpty() || n.isClickable || n.isEditable)) {
                    elements += UiElement("@e${elements.size + 1}", name)
                    found += n
                }
            }
        }
        nodes = found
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

    /** The node of [ref] as it is now, or null when it left the screen. */
    private fun node(ref: String): AccessibilityNodeInfo? {
        val i = ref.removePrefix("@e").toIntOrNull() ?: return null
        return nodes.getOrNull(i - 1)?.takeIf { it.refresh() && it.isVisibleToUser }
    }

    /** Runs [act] unless the user holds the screen now. */
    private suspend fun acting(act: suspend () -> ActionResult): ActionResult =
        if (handedOver()) ActionResult.Failed("screen_with_user") else act()

    /** Waits for the screen to settle after an input. */
    private suspend fun settled(): ActionResult {
        waitStable(SETTLE_MS)
        return ok()
    }

    override suspend fun tap(ref: String): ActionResult = acting {
        val n = node(ref) ?: return@acting ELEMENT_GONE
        val before = treeHash()
        var target: AccessibilityNodeInfo? = n
        while (target != null && !target.isClickable) target = target.parent
        if (target?.performAction(AccessibilityNodeInfo.ACTION_CLICK) != true) {
            // Nothing clickable takes the click: touch the middle of the element instead.
            val r = Rect().also(n::getBoundsInScreen)
            touch(r.centerX(), r.centerY())
        }
        waitStable(SETTLE_MS)
        ok(HINT_TAP_UNCHANGED.takeIf { treeHash() == before })
    }

    override suspend fun tapAt(x: Int, y: Int): ActionResult = acting {
        val before = treeHash()
        touch(x, y)
        waitStable(SETTLE_MS)
        ok(HINT_TAP_UNCHANGED.takeIf { treeHash() == before })
    }

    private suspend fun touch(x: Int, y: Int) {
        val d = display.get()
        d.tapInput(x.toFloat() / (d.width - 1), y.toFloat() / (d.height - 1))
    }

    override suspend fun typeText(ref: String?, text: String): ActionResult = acting {
        val n = (if (ref != null) node(ref) else focusedField()) ?: return@acting if (ref != null) ELEMENT_GONE else ActionResult.Failed("no_focused_field")
        if (!n.isEditable) return@acting ActionResult.Failed("not_editable")
        n.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
        val pace = typingPace(n.packageName?.toString())
        val typed = if (pace.last <= 0L) {
            setText(n, text)
        } else {
            // Key by key: the field grows one character at a time at the place's pace.
            (1..text.length).all { i -> setText(n, text.take(i)).also { delay(pace.random()) } }
        }
        if (!typed) return@acting ActionResult.Failed("type_failed")
        settled()
    }

    private fun focusedField(): AccessibilityNodeInfo? =
        windows().firstNotNullOfOrNull { it.root?.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) }

    private fun setText(n: AccessibilityNodeInfo, text: String): Boolean = n.performAction(
        AccessibilityNodeInfo.ACTION_SET_TEXT,
        Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text) },
    )

    override suspend fun scroll(direction: ScrollDirection, ref: String?): ActionResult = acting {
        val start = if (ref != null) node(ref) ?: return@acting ELEMENT_GONE else largestScrollable()
        var target = start
        while (target != null && !target.isScrollable) target = target.parent
        val before = treeHash()
        val scrolled = target != null && (
            target.performAction(directional(direction).id) ||
                target.performAction(
                    if (direction == ScrollDirection.Down || direction == ScrollDirection.Right) {
                        AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                    } else {
                        AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
                    },
                )
            )
        if (!scrolled) {
            // No scrolling element answers: drag across the middle of the element or screen.
            val d = display.get()
            val r = (target ?: start)?.let { Rect().also(it::getBoundsInScreen) } ?: Rect(0, 0, d.width, d.height)
            val (dx, dy) = when (direction) {
                ScrollDirection.Down -> 0 to -r.height() / 3
                ScrollDirection.Up -> 0 to r.height() / 3
                ScrollDirection.Right -> -r.width() / 3 to 0
                ScrollDirection.Left -> r.width() / 3 to 0
            }
            swipeRaw(r.centerX() - dx / 2, r.centerY() - dy / 2, r.centerX() + dx / 2, r.centerY() + dy / 2, SCROLL_SWIPE_MS)
        }
        waitStable(SETTLE_MS)
        ok(Feedback["scroll_unchanged"].takeIf { treeHash() == before })
    }

    private fun directional(direction: ScrollDirection) = when (direction) {
        ScrollDirection.Up -> AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP
        ScrollDirection.Down -> AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN
        ScrollDirection.Left -> AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT
        ScrollDirection.Right -> AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT
    }

    /** The scrolling element that covers most of the screen, or null when nothing scrolls. */
    private fun largestScrollable(): AccessibilityNodeInfo? {
        var best: AccessibilityNodeInfo? = null
        var bestArea = 0
        for (w in windows()) {
            ScreenReader.visit(w.root ?: continue) { n ->
                if (n.isScrollable && n.isVisibleToUser) {
                    val r = Rect().also(n::getBoundsInScreen)
                    val area = r.width() * r.height()
                    if (area > bestArea) {
                        best = n
                        bestArea = area
                    }
                }
            }
        }
        return best
    }

    override suspend fun swipe(fromX: Int, fromY: Int, toX: Int, toY: Int, durationMs: Long): ActionResult = acting {
        swipeRaw(fromX, fromY, toX, toY, durationMs)
        settled()
    }

    private suspend fun swipeRaw(fromX: Int, fromY: Int, toX: Int, toY: Int, durationMs: Long) {
        val d = display.get()
        val w = (d.width - 1).toFloat()
        val h = (d.height - 1).toFloat()
        d.swipeInput(listOf(fromX / w to fromY / h, toX / w to toY / h), durationMs)
    }

    override suspend fun back(): ActionResult = acting {
        display.get().backInput()
        settled()
    }

    override suspend fun pressKey(key: ScreenKey): ActionResult = acting {
        val code = when (key) {
            ScreenKey.Enter -> KeyEvent.KEYCODE_ENTER
            ScreenKey.Search -> KeyEvent.KEYCODE_SEARCH
            ScreenKey.Delete -> KeyEvent.KEYCODE_DEL
            ScreenKey.Tab -> KeyEvent.KEYCODE_TAB
            ScreenKey.Escape -> KeyEvent.KEYCODE_ESCAPE
        }
        val id = display.get().displayId
        if (runCatching { shell.shell.exec("input -d $id keyevent $code") }.isFailure) {
            return@acting ActionResult.Failed("key_failed")
        }
        settled()
    }

    /** The launcher entries the user lets the agent operate, one per package, by label. */
    override suspend fun listApps(): List<InstalledApp> {
        val pm = a11y.packageManager
        val blocked = appAccess.current().blocked
        return pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { InstalledApp(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
            .filter { it.packageName !in blocked }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
    }

    /** Starts [packageName]'s launcher activity on the agent display and waits for it to show. */
    override suspend fun launchApp(packageName: String): ActionResult = acting {
        if (packageName in appAccess.current().blocked) return@acting ActionResult.Failed("app_blocked")
        val main = a11y.packageManager.getLaunchIntentForPackage(packageName)?.component
            ?: return@acting ActionResult.Failed("app_not_installed")
        if (checkOtherTasks && !reserve(packageName)) return@acting IN_USE_BY_OTHER
        if (runCatching { shell.shell.visibleOnMainScreen(packageName, AppCopyReader.myUser) }.getOrDefault(false)) {
            return@acting ActionResult.Failed("app_in_use_by_user")
        }
        val id = display.get().displayId
        val start = System.nanoTime()
        beforeOpen(packageName, null)
        val out = runCatching { shell.shell.exec("am start --display $id -n '${main.flattenToShortString()}'") }.getOrNull()
        if (out == null || out.contains("Error")) {
            notOpened(packageName, null)
            return@acting ActionResult.Failed("launch_failed")
        }
        frameGuardSince = start
        withTimeoutOrNull(LAUNCH_WAIT_MS) {
            while (ScreenReader.topPackage(windows()) != packageName) delay(QUIET_MS)
        }
        waitStable(CONTENT_WAIT_MS)
        awaitFrameAfter(start)
        val top = ScreenReader.topPackage(windows())
        if (top != packageName) return@acting ok("The app did not come to the front; the screen shows ${top ?: "nothing yet"}.")
        targetPackage = packageName
        requestedUser = null
        val task = shell.topTaskId(id)
        _target.value = TargetApp(packageName, task, userOf(task))
        ok()
    }

    companion object {
        val IN_USE_BY_OTHER: ActionResult = ActionResult.Failed("app_in_use_by_other_task")

        private val ELEMENT_GONE: ActionResult = ActionResult.Failed("element_not_found")

        private const val QUIET_MS = 150L
        private const val FRAME_WAIT_MS = 1_000L
        private const val CONTENT_WAIT_MS = 3_000L
        private const val PICK_WAIT_MS = 2_000L
        private const val SETTLE_MS = 2_000L
        private const val LAUNCH_WAIT_MS = 5_000L
        private const val SCROLL_SWIPE_MS = 300L
    }
}
