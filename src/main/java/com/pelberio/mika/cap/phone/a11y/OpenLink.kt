/*
 * Launches a view through the shell, then polls until the expected package is on top or, with none
 * expected, the top package or tree hash has moved from its pre-launch snapshot. Non-zero launch
 * codes return early as failures; otherwise it waits for stability, updates the shared target
 * state and returns success.
 */
package com.pelberio.mika.cap.phone.a11y

import android.os.SystemClock
import com.pelberio.mika.core.uistate.ActionResult
import kotlinx.coroutines.delay

/**
 * Opens [uri] with [action], in [packageName] when one is given, waits for the
 * result to land on screen and reports it.
 *
 * @return a failure when the open was refused, else the screen's answer with a
 *     hint when the link ended up somewhere other than the expected package.
 */
internal suspend fun AndroidScreen.openLink(
    packageName: String?,
    action: String?,
    uri: String?,
): ActionResult {
    val handler = packageName ?: allowedLinkHandler(action, uri)
    val displayId = display.get().displayId
    // Without a handler, only a settings action has a package to expect.
    val expected = handler ?: settingsPackage.takeIf { action != null }

    // A refused reservation returns before anything is launched.
    if (checkOtherTasks && expected != null && !reserve(expected)) {
        return AndroidScreen.IN_USE_BY_OTHER
    }

    val beforePackage = ScreenReader.topPackage(windows())
    val beforeShape = treeHash()
    val start = System.nanoTime()
    // owed falls back to the link handler even when no package is expected, so beforeOpen and
    // notOpened stay paired around the launch.
    val owed = expected ?: linkHandler(action, uri)
    owed?.let { beforeOpen(it, null) }
    val code = shell.startView(displayId, action, uri, handler)
    if (code != 0 && owed != null) {
        notOpened(owed, null)
    }
    when (code) {
        // Only code 0 sets frameGuardSince and goes on to polling; every other code returns here.
        0 -> frameGuardSince = start

        1 ->
            return ActionResult.Failed("app_in_use_by_user")

        5 ->
            return ActionResult.Failed("link_unresolved")

        6 ->
            return ActionResult.Failed("invalid_link")

        7 ->
            return AndroidScreen.IN_USE_BY_OTHER

        else ->
            return ActionResult.Failed("launch_failed")
    }

    // Landed: the expected package is on top, or, with none expected, the screen changed.
    fun landed(): Boolean {
        val top = ScreenReader.topPackage(windows())
        return if (expected != null) {
            top == expected
        } else {
            top != null && (top != beforePackage || treeHash() != beforeShape)
        }
    }

    // Polls every 100 ms for up to 5 s; a timeout does not fail but falls through.
    val deadline = SystemClock.uptimeMillis() + OPEN_DEADLINE_MS
    while (!landed() && SystemClock.uptimeMillis() < deadline) {
        delay(POLL_MS)
    }

    waitStable(STABLE_TIMEOUT_MS)

    // Only wait for a fresh frame when the screen actually changed.
    val top = ScreenReader.topPackage(windows())
    val moved = top != beforePackage || treeHash() != beforeShape
    if (moved) awaitFrameAfter(start) else frameGuardSince = null

    // Unpinned opens count unless they landed on a system picker.
    val opened = top.takeIf { it != null && (expected?.let { exp -> it == exp } ?: (it !in systemPickers)) }
    if (opened != null) {
        if (checkOtherTasks) reserve(opened)
        targetPackage = opened
        requestedUser = null
        val task = shell.topTaskId(this.displayId)
        _target.value = AndroidScreen.TargetApp(opened, task, userOf(task))
    }
    // A timed-out wait with a different or null top package yields a hint rather than a failure.
    val hint = if (expected != null && top != expected) {
        hintLinkElsewhere(top, expected)
    } else {
        null
    }
    return ok(hint = hint)
}

private const val OPEN_DEADLINE_MS = 5_000L

private const val POLL_MS = 100L

private const val STABLE_TIMEOUT_MS = 2_000L
