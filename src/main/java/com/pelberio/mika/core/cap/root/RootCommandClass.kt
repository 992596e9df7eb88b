/*
 * Sorts a root shell command into read-only or changing. A command counts as read-only only when
 * it is one plain command (no chaining, pipes, redirection, substitution or background job) whose
 * program, and for pm/settings/cmd-style tools the sub-command, only reads. Everything else,
 * including anything this check cannot read, is Changing.
 */
package com.pelberio.mika.core.cap.root

object RootCommandClass {
    enum class Kind { ReadOnly, Changing }

    /** Characters that chain, redirect or substitute commands. */
    private val SHELL_SYNTAX = Regex("""[;&|<>`$(){}\n\\]""")

    private val READ_PROGRAMS = setOf(
        "ls", "cat", "head", "tail", "wc", "stat", "file", "du", "df", "find", "grep",
        "id", "whoami", "uname", "uptime", "ps", "getprop", "dumpsys", "logcat",
        "getenforce", "lsof", "netstat", "free", "md5sum", "sha1sum", "sha256sum",
        "readlink", "realpath", "which", "echo",
    )

    /** Read-only sub-commands of tools that can also change things. */
    private val READ_SUBCOMMANDS = mapOf(
        "pm" to setOf("list", "path", "dump"),
        "settings" to setOf("get", "list"),
        "cmd" to setOf("package"),
        "appops" to setOf("get", "query-op"),
    )

    fun classify(command: String): Kind {
        if (SHELL_SYNTAX.containsMatchIn(command)) return Kind.Changing
        val words = command.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val program = words.firstOrNull()?.substringAfterLast('/') ?: return Kind.Changing
        // logcat -c clears the log and -f writes a file; dumpsys set/reset/unplug change service state;
        // find -delete, -exec and -fprint change files.
        if (program == "logcat" && words.any { it == "-c" || it == "--clear" || it.startsWith("-f") || it.startsWith("--file") }) return Kind.Changing
        if (program == "dumpsys" && words.any { it == "set" || it == "reset" || it == "unplug" }) return Kind.Changing
        if (program == "find" && words.any { it == "-delete" || it.startsWith("-exec") || it.startsWith("-ok") || it.startsWith("-fprint") || it == "-fls" }) {
            return Kind.Changing
        }
        if (program in READ_PROGRAMS) return Kind.ReadOnly
        val sub = READ_SUBCOMMANDS[program] ?: return Kind.Changing
        val second = words.getOrNull(1) ?: return Kind.Changing
        // cmd package is read-only only for its list/dump/path queries.
        if (program == "cmd") {
            val third = words.getOrNull(2) ?: return Kind.Changing
            return if (second in sub && third in setOf("list", "dump", "path")) Kind.ReadOnly else Kind.Changing
        }
        return if (second in sub) Kind.ReadOnly else Kind.Changing
    }
}
