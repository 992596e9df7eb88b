/*
 * Silences apps a run opens through the helper shell (the PLAY_AUDIO app op set to ignore) and
 * gives their sound back. Every change of the muted set is reported through onChange, so task
 * recovery can restore sound after the process died mid-run.
 */
package com.pelberio.mika.task

import com.pelberio.mika.shell.IMikaShell

class AudioMute(
    private val shell: IMikaShell,
    private val onChange: (Set<String>) -> Unit = {},
) {
    private val muted = LinkedHashSet<String>()

    /** Mutes [pkg] (of [user], or the current user); false when the shell refused. */
    @Synchronized
    fun mute(pkg: String, user: Int?): Boolean {
        val ok = runCatching { shell.exec(command(pkg, user, "ignore")); true }.getOrDefault(false)
        if (ok && muted.add(entry(pkg, user))) onChange(muted.toSet())
        return ok
    }

    /** Gives [pkg] its sound back; true when it was not muted or the shell did it. */
    @Synchronized
    fun unmute(pkg: String, user: Int?): Boolean {
        val e = entry(pkg, user)
        if (e !in muted) return true
        val ok = runCatching { shell.exec(command(pkg, user, "default")); true }.getOrDefault(false)
        if (ok) {
            muted.remove(e)
            onChange(muted.toSet())
        }
        return ok
    }

    /** Gives every app muted here its sound back. */
    @Synchronized
    fun restoreAll() {
        for (e in muted.toList()) {
            val (pkg, user) = parse(e)
            unmute(pkg, user)
        }
    }

    companion object {
        /** "pkg" for the current user, "pkg@user" for another. */
        fun entry(pkg: String, user: Int?): String = if (user == null) pkg else "$pkg@$user"

        fun parse(entry: String): Pair<String, Int?> {
            val at = entry.lastIndexOf('@')
            if (at < 0) return entry to null
            return entry.substring(0, at) to entry.substring(at + 1).toIntOrNull()
        }

        fun command(pkg: String, user: Int?, mode: String): String =
            "cmd appops set" + (user?.let { " --user $it" } ?: "") + " $pkg PLAY_AUDIO $mode"
    }
}
