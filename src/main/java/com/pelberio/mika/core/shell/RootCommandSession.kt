/*
 * The shell text that ends every root command script: the caller has put the command in the
 * variable c, and this runs it in a fresh /system/bin/sh so its own syntax and exit code stand
 * as they are.
 */
package com.pelberio.mika.core.shell

object RootCommandSession {
    /** Runs the command held in `$c` with the device shell, replacing the script's shell. */
    const val androidScript = "exec /system/bin/sh -c \"\$c\""
}
