/*
 * Builds the launcher command line and environment for sandbox runs. The launcher is a small
 * /bin/sh script: it enters the conversation's workspace directory, takes the terminal size from
 * the size file (a terminal also gets stderr on its output), refuses to run without network isolation when the network is off (exit 125 with
 * a last line "mikarun: network isolation unavailable ..."), and runs the command under
 * `timeout`, which exits 124 when the limit passes and 137 when the command had to be killed.
 */
package com.pelberio.mika.cap.sandbox

import java.io.File

internal object ProcRunner {
    private const val KILL_AFTER_SEC = 5

    private val LAUNCHER = """
        d=${'$'}1; t=${'$'}2; n=${'$'}3; s=${'$'}4; shift 4
        cd "${'$'}d" 2>/dev/null || { echo "mikarun: cannot enter ${'$'}d"; exit 125; }
        if [ -n "${'$'}s" ] && [ -r "${'$'}s" ]; then read COLUMNS LINES < "${'$'}s"; export COLUMNS LINES; exec 2>&1; fi
        if [ "${'$'}n" = 0 ]; then
          unshare -rn true 2>/dev/null || { echo "mikarun: network isolation unavailable (unshare failed)"; exit 125; }
          set -- unshare -rn "${'$'}@"
        fi
        if [ "${'$'}t" -gt 0 ]; then exec timeout -k $KILL_AFTER_SEC "${'$'}t" "${'$'}@"; fi
        exec "${'$'}@"
    """.trimIndent()

    /**
     * The command that runs [argv] in [ws]/[rel] with a limit of [timeoutSec] seconds (0: none).
     * [container] starts an interactive shell that reads its size from [sizeFile]. The stand-in
     * names are passed on for the launcher's /proc binds; the host launcher has none to make.
     */
    fun argv(
        dirs: SandboxDirs,
        ws: File,
        rel: String,
        timeoutSec: Int,
        network: Boolean,
        standIns: List<String>,
        argv: List<String>,
        container: Boolean = false,
        cols: Int = 80,
        rows: Int = 24,
        sizeFile: File? = null,
    ): List<String> {
        val dir = if (rel.isEmpty()) ws else File(ws, rel)
        val command = if (container) listOf(argv.first(), "-i") + argv.drop(1) else argv
        val size = sizeFile?.path ?: ""
        if (sizeFile != null && !sizeFile.exists()) sizeFile.writeText("$cols $rows")
        return listOf("/bin/sh", "-c", LAUNCHER, "mikarun", dir.path, timeoutSec.toString(),
            if (network) "1" else "0", size) + command
    }

    /** The environment of a sandbox command: paths, the bridge, the proxy and the terminal. */
    fun env(
        dirs: SandboxDirs,
        bridge: String?,
        token: String?,
        workspace: String,
        proxy: String,
        interactive: Boolean = false,
    ): Map<String, String> = buildMap {
        val ws = dirs.workspace(workspace)
        put("PATH", "${File(dirs.rootfs, "usr/local/bin").path}:/usr/local/bin:/usr/bin:/bin:/system/bin")
        put("HOME", ws.path)
        put("TMPDIR", dirs.tmp.path)
        put("LANG", "C.UTF-8")
        put("MIKA_WORKSPACE", ws.path)
        put("MIKA_SKILLS", dirs.skills.path)
        if (bridge != null && token != null) {
            put("MIKA_BRIDGE", bridge)
            put("MIKA_TOKEN", token)
        }
        if (proxy.isNotBlank()) {
            for (key in listOf("http_proxy", "https_proxy", "all_proxy", "HTTP_PROXY", "HTTPS_PROXY", "ALL_PROXY")) {
                put(key, proxy)
            }
        }
        if (interactive) {
            put("TERM", "xterm-256color")
            put("PS1", "\\w \\$ ")
        }
    }
}
