/*
 * Probes the shell's call audio with the runtime's wire value for the mode; any thrown error
 * yields null.
 */
package com.pelberio.mika.calls

import android.os.Bundle

import com.pelberio.mika.shell.IMikaShell

private fun probeAudioOrNull(shell: IMikaShell, runtime: CallRuntime, mode: CallAudioMode): Bundle? {
    return try {
        shell.probeCallAudio(runtime.getWire(mode))
    } catch (_: Throwable) {
        null
    }
}
