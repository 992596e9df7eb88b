/*
 * Runs one shell command on the phone and returns what it printed.
 */
package com.pelberio.mika.core.shell

interface ShellCommandRunner {
    suspend fun exec(command: String): String
}
