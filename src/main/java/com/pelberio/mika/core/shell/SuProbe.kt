/*
 * The command lines handed to su: a script run as root, and a command run as the shell user
 * (uid 2000), which is how a root start launches the helper with the same rights adb gives it.
 */
package com.pelberio.mika.core.shell

object SuProbe {
    /** Runs [script] as root through the su binary at [su]. */
    fun rootArgs(su: String, script: String): List<String> = listOf(su, "-c", script)

    /** Runs [command] as the shell user through the su binary at [su]. */
    fun shellArgs(su: String, command: String): List<String> =
        listOf(su, HelperHandoff.SHELL_UID.toString(), "-c", command)
}
