/*
 * Defines both sides of starting the helper. It builds the shell commands and USB scripts that
 * launch HelperMain through app_process with the package, app uid and certificate pin as
 * arguments, and it checks whoever attaches later. The nonce travels on stdin: stdinLine supplies
 * it for command and rootCommand, and the USB script holds it in a shell variable instead of
 * passing it as an argument. usbFile chooses between the start script and a stub. usbScriptWrites
 * yields true whenever the helper value is null or the reset serial is 0, and recomputes on every
 * emission from either flow.
 */
package com.pelberio.mika.core.shell

import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * The contract between the app and the HelperMain the shell execs: the commands and files that
 * start it, and the checks on who attaches.
 */
object HelperHandoff {
    /**
     * app_process loads this class from the apk put on CLASSPATH, so the class must exist in that
     * apk.
     */
    const val HELPER_CLASS = "com.pelberio.mika.shell.HelperMain"

    const val KEY_NONCE = "nonce"
    const val KEY_APK = "apk"

    /** The authority of the helper's provider. */
    fun authority(packageName: String): String = "$packageName.helper"

    /**
     * The shell command that reads the nonce from stdin and starts HelperMain with it, detached
     * from the shell.
     */
    fun command(apkPath: String, packageName: String, appUid: Int, certPin: String): String =
        "read n; (echo \"\$n\" | CLASSPATH=${quote(apkPath)} setsid app_process /system/bin " +
            "--nice-name=${quote(processName(packageName))} " +
            "$HELPER_CLASS ${quote(packageName)} $appUid ${quote(certPin)} " +
            ">/dev/null 2>&1 &); read _"

    /**
     * This is the name given to --nice-name, and the stub and the script look it up with pidof, so
     * the two must match. For package pkg it is pkg:helper.
     */
    fun processName(packageName: String): String = "$packageName:helper"

    /** The nonce plus its delimiter, as bytes ready to hand over the shell's stdin pipe. */
    fun stdinLine(nonce: String): ByteArray = "$nonce\n".toByteArray()

    /** [command] preceded by a uid probe. */
    fun rootCommand(apkPath: String, packageName: String, appUid: Int, certPin: String): String =
        "id -u; " + command(apkPath, packageName, appUid, certPin)

    /** The USB start script's file name. */
    const val USB_SCRIPT = "usb-start.sh"

    /**
     * The command the user runs over USB. A script in primary shared storage is named through
     * /sdcard; any other path is named as written.
     */
    fun usbCommand(scriptPath: String): String =
        "adb shell sh " +
            if (scriptPath.startsWith(PRIMARY_STORAGE)) {
                "/sdcard/" + scriptPath.removePrefix(PRIMARY_STORAGE)
            } else {
                // Paths outside primary storage pass through unchanged. For example,
                // /storage/emulated/0/Mika/usb-start.sh becomes adb shell sh
                // /sdcard/Mika/usb-start.sh.
                scriptPath
            }

    /** The help file while the helper is connected: it holds no start code. */
    fun usbStub(packageName: String, scriptPath: String): String {
        val name = quote(processName(packageName))
        val run = usbCommand(scriptPath)
        return """
            |#!/system/bin/sh
            |# Written by Mika. The phone helper is connected, so this file holds no start code.
            |if pidof $name >/dev/null 2>&1; then
            |  echo "Mika helper is already running. Nothing to do."
            |else
            |  echo "Mika helper is not running. Open Mika once, then run this command again: $run"
            |  exit 1
            |fi
            |
            """.trimMargin()
    }

    /** The script that starts the helper when run as shell from a computer over USB. */
    fun usbScript(
        apkPath: String,
        packageName: String,
        appUid: Int,
        certPin: String,
        nonce: String,
        scriptPath: String,
    ): String {
        val name = quote(processName(packageName))
        val run = usbCommand(scriptPath)
        // trimMargin strips each line through its leading bar, and the blank last line leaves the
        // script ending in a newline. ${'$'} writes a literal dollar sign, so $(id -u) and $n are
        // expanded by the device shell and not by Kotlin.
        return """
            |#!/system/bin/sh
            |# Written by Mika. Starts Mika's phone helper from a computer: $run
            |if [ "${'$'}(id -u)" != "2000" ]; then
            |  echo "Run this from a computer over USB: $run"
            |  exit 1
            |fi
            |if [ ! -f ${quote(apkPath)} ]; then
            |  echo "Mika was updated or reinstalled. Open Mika once, then run this command again."
            |  exit 1
            |fi
            |n=${quote(nonce)}
            |(echo "${'$'}n" | CLASSPATH=${quote(apkPath)} nohup setsid app_process /system/bin --nice-name=$name $HELPER_CLASS ${quote(packageName)} $appUid ${quote(certPin)} >/dev/null 2>&1 &)
            |sleep 2
            |if pidof $name >/dev/null 2>&1; then
            |  echo "Mika helper starting... Open Mika to confirm phone control is ready."
            |  echo "On most phones it keeps running after you unplug the cable. After a phone restart, or if phone control stopped after unplugging, plug in and run this command again."
            |else
            |  echo "Mika helper did not start. Open Mika once, then run this command again."
            |  exit 1
            |fi
            |
            """.trimMargin()
    }

    /** Combines the helper state with the reset counter into when the USB script gets written. */
    fun usbScriptWrites(
        helper: Flow<Any?>,
        resets: Flow<Int>,
    ): Flow<Boolean> = combine(helper, resets) { item, serial -> item == null || serial == 0 }

    /** The stub while the helper is connected, otherwise the start script. */
    fun usbFile(
        connected: Boolean,
        apkPath: String,
        packageName: String,
        appUid: Int,
        certPin: () -> String,
        nonce: () -> String,
        scriptPath: String,
    ): String = if (connected) {
        // The stub carries no nonce or pin, and this branch never calls the lambdas, so neither
        // value is computed while connected.
        usbStub(packageName, scriptPath)
    } else {
        usbScript(apkPath, packageName, appUid, certPin(), nonce(), scriptPath)
    }

    /** SHA-256 of each certificate in hex, sorted and joined by commas; null when there are none. */
    fun certPin(certs: List<ByteArray>?): String? = if (certs.isNullOrEmpty()) {
        null
    } else {
        // Each certificate gets a fresh MessageDigest and becomes 64 lowercase hex characters.
        // Sorting makes the pin independent of certificate order, so two certificates give two
        // hashes joined by one comma.
        certs.map { bytes ->
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }
        }.sorted().joinToString(",")
    }

    /**
     * This is POSIX single-quoting: each ' becomes '\'' so any string reaches the shell as one
     * literal word. For example, it's becomes 'it'\''s'.
     */
    private fun quote(s: String) = "'" + s.replace("'", "'\\''") + "'"

    const val METHOD_ATTACH = "attach"
    const val KEY_BINDER = "binder"
    const val KEY_REASON = "reason"
    const val KEY_TOKEN = "token"
    const val KEY_PID = "pid"
    const val KEY_UID = "uid"
    const val KEY_ACCEPTED = "accepted"

    /** How a caller looks by its uid. */
    enum class CallerClass {
        /** uid 0. */
        Root,

        /** shell/adb, uid 2000. */
        Shell,

        /** shell in another user. */
        ShellOtherUser,

        /** A regular app. */
        OrdinaryApp,

        Other,
    }

    /** Classes a caller by its uid and its app id within the user. */
    fun callerClass(uid: Int): CallerClass {
        // appId strips the user part of the uid. Uid 1010123 gives 10123, an ordinary app, and uid
        // 1002000 gives 2000, shell in another user. A plain 2000 matches Shell first because that
        // test comes before the appId test.
        val appId = uid % PER_USER_RANGE
        return when {
            uid == 0 -> CallerClass.Root
            uid == SHELL_UID -> CallerClass.Shell
            appId == SHELL_UID -> CallerClass.ShellOtherUser
            appId in FIRST_APP_UID..LAST_APP_UID -> CallerClass.OrdinaryApp
            else -> CallerClass.Other
        }
    }

    const val SHELL_UID = 2000

    /** First regular app id. */
    private const val FIRST_APP_UID = 10_000

    /**
     * The bound is inclusive, so app ids 10000 through 19999 count as ordinary apps.
     */
    private const val LAST_APP_UID = 19_999

    /** The uid range each Android user gets. */
    private const val PER_USER_RANGE = 100_000

    const val KEY_NEXT = "next"
    const val KEY_RESTORES = "restores"
    const val KEY_RESTORED_AT = "restoredAt"
    const val KEY_GAVE_UP_AT = "restoreGaveUpAt"

    /** The reasons an attach is refused. */
    enum class Reject {
        NotShell,
        IdMismatch,
        StaleApk,
        NoBinder,
        BadNonce,
        BinderElsewhere,
    }

    /**
     * The attach check: the caller must be shell, report its own uid and pid, run from the app's
     * current apk and bring a binder. Returns the first reason to refuse, or null.
     */
    fun check(
        callingUid: Int,
        callingPid: Int,
        reportedUid: Int,
        reportedPid: Int,
        helperApk: String?,
        appApk: String,
        hasBinder: Boolean,
    ): Reject? = when {
        // Only exact uid 2000 passes this test, so root and shell in another user are refused here
        // as NotShell.
        callingUid != SHELL_UID -> Reject.NotShell
        // A mismatch in either value refuses the attach. Checks run in order and the first failure
        // is returned, so an id mismatch is reported even when the apk is also stale.
        reportedUid != callingUid || reportedPid != callingPid -> Reject.IdMismatch
        // A null helperApk never equals appApk, so an unknown helper path counts as stale.
        helperApk != appApk -> Reject.StaleApk
        !hasBinder -> Reject.NoBinder
        else -> null
    }

    /**
     * The prefix keeps its trailing slash, and usbCommand strips exactly this prefix, so a bare
     * /storage/emulated/0 is not rewritten.
     */
    private const val PRIMARY_STORAGE = "/storage/emulated/0/"
}
