/*
 * The binder interface of the privileged shell helper (HelperMain, running as the shell user). The
 * app asks it about tasks, displays and packages, moves tasks between displays, and opens, flushes,
 * inspects and stops the two-way call audio channel owned by a caller token. Bundles carry the
 * helper's reply fields by key; the helper side implements this interface.
 */
package com.pelberio.mika.shell

import android.os.Bundle
import android.os.IBinder
import android.os.IInterface

interface IMikaShell : IInterface {
    /** The display a package's task is shown on, or -1 when none. */
    fun displayOfPackage(pkg: String): Int

    /** Like [displayOfPackage] for the package installed in [user]. */
    fun displayOfPackageInUser(pkg: String, user: Int): Int

    /** Whether the package of [user] currently shows on the main screen. */
    fun visibleOnMainScreen(pkg: String, user: Int): Boolean

    fun isSystemPackage(pkg: String): Boolean

    /** The id of the top task on [displayId], or -1. */
    fun topTaskId(displayId: Int): Int

    fun packageOfTask(taskId: Int): String?

    /** The display holding [taskId], or -1. */
    fun displayOfTask(taskId: Int): Int

    /** Moves [taskId] to [displayId]; false when the move was refused. */
    fun moveTask(taskId: Int, displayId: Int): Boolean

    /** Runs one shell command as the helper and returns its output. */
    fun exec(command: String): String

    /** Checks whether call audio can be reached in [mode]; keys "ready" and "reason". */
    fun probeCallAudio(mode: Int): Bundle?

    /**
     * Opens call audio in [mode] for [owner]; keys "ready", "reason", "downlink", "uplink",
     * "captureRate" and "playRate".
     */
    fun openCallAudio(mode: Int, owner: IBinder): Bundle?

    /** Drops the uplink audio not yet played; true when the playback was cleared. */
    fun flushCallAudio(owner: IBinder): Boolean

    /** The live counters of [owner]'s call audio, or null when it has none. */
    fun callAudioStats(owner: IBinder): Bundle?

    /** Stops [owner]'s call audio and gives the microphone back. */
    fun stopCallAudio(owner: IBinder)
}
