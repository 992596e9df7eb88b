/*
 * What the phone offers a run: the launchable apps with their labels, and the copies of apps
 * installed in the device's other users (work or clone profiles), read through the helper shell.
 * Both read blocking sources and are called on the IO dispatcher.
 */
package com.pelberio.mika.task

import android.content.Intent
import com.pelberio.mika.cap.phone.a11y.AppCopyReader
import com.pelberio.mika.core.uistate.AppCopy
import com.pelberio.mika.shell.IMikaShell

/** Launchable apps as (package, label), from the package manager. */
internal fun phoneScreenLookupBody(run: TaskRun): List<Pair<String, String>> {
    val pm = run.service.packageManager
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return pm.queryIntentActivities(launcher, 0)
        .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
        .distinctBy { it.first }
}

/** Apps installed in users other than ours, one AppCopy per package and user. */
internal fun phoneAppCopiesBody(shell: IMikaShell, run: TaskRun): List<AppCopy> {
    val users = runCatching { shell.exec("pm list users") }.getOrDefault("")
        .lineSequence()
        .mapNotNull { USER.find(it)?.groupValues?.get(1)?.toIntOrNull() }
        .filter { it != AppCopyReader.myUser }
        .toList()
    return users.flatMap { user ->
        runCatching { shell.exec("pm list packages --user $user -3") }.getOrDefault("")
            .lineSequence()
            .map { it.trim().removePrefix("package:") }
            .filter { it.isNotEmpty() && it != run.service.packageName }
            .map { AppCopy(it, user) }
            .toList()
    }
}

/** "UserInfo{10:Work profile:1030} running" gives 10. */
private val USER = Regex("UserInfo\\{(\\d+):")
