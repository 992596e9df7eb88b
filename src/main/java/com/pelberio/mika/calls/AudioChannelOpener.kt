/*
 * Opens the call's two-way PCM audio through the shell and wraps it as a bridge. open requests a
 * bundle for the configured audio mode and owner. It requires the bundle to be ready, to carry
 * both descriptors and to use 16000 capture and 24000 playback rates. It then stores the wrapped
 * streams on the work and returns a bridge whose flush runs on the IO dispatcher.
 */
package com.pelberio.mika.calls

import android.os.ParcelFileDescriptor
import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AudioChannelOpener(
    private val shell: IMikaShell,
    private val runtime: CallRuntime,
    private val work: CallRuntime.Work
) {
    fun open(): CallPcmBridge {
        val bundle = shell.openCallAudio(runtime.getWire(work.config.audioMode), work.audioOwner)
        if (bundle == null || !bundle.getBoolean("ready")) {
            // A reason is cut to 160 characters, and a blank or missing one falls back to the
            // fixed message.
            throw CallRuntime.CallProblem(bundle?.getString("reason")?.take(160)?.ifBlank { null } ?: "此设备未建立双向电话音频")
        }
        val downlink = runtime.fd(bundle, "downlink")
        val uplink = runtime.fd(bundle, "uplink")
        if (downlink == null || uplink == null || bundle.getInt("captureRate") != 16000 || bundle.getInt("playRate") != 24000) {
            // Whichever descriptor did open is closed before throwing, so a partial or mismatched
            // bundle releases what it got.
            runCatching { downlink?.close() }
            runCatching { uplink?.close() }
            throw CallRuntime.CallProblem("内置助手的电话音频格式不兼容")
        }
        val capture = ParcelFileDescriptor.AutoCloseInputStream(downlink)
        val playback = ParcelFileDescriptor.AutoCloseOutputStream(uplink)
        work.capture = capture
        work.playback = playback
        return CallPcmBridge(
            capture,
            playback,
            {
                withContext(Dispatchers.IO) {
                    // A throwing flush yields false instead of propagating to the bridge.
                    runCatching { shell.flushCallAudio(work.audioOwner) }.getOrDefault(false)
                }
            }
        )
    }
}
