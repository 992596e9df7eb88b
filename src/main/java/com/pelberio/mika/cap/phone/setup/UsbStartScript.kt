/*
 * Keeps the USB start script in the app's external files dir in step with the helper: the start
 * script (with a fresh launch nonce) while no helper runs, the stub while one is connected.
 * start follows the helper through HelperHandoff.usbScriptWrites; refresh rewrites it at once.
 * command is what the user runs from a computer.
 */
package com.pelberio.mika.cap.phone.setup

import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import com.pelberio.mika.cap.phone.shell.HelperHub
import com.pelberio.mika.core.shell.HelperHandoff
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class UsbStartScript(context: Context, private val hub: HelperHub) {
    private val app = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val resets = MutableStateFlow(0)

    /** Where the script lives; null without external storage. */
    private fun file(): File? = app.getExternalFilesDir(null)?.let { File(it, HelperHandoff.USB_SCRIPT) }

    fun start() {
        scope.launch {
            HelperHandoff.usbScriptWrites(hub.shell, resets).collect { if (it) write() }
        }
    }

    fun refresh() {
        resets.value += 1
        scope.launch { write() }
    }

    fun command(): String = HelperHandoff.usbCommand(file()?.absolutePath ?: HelperHandoff.USB_SCRIPT)

    private fun write() {
        val f = file() ?: return
        runCatching {
            f.writeText(
                HelperHandoff.usbFile(
                    hub.shell.value != null,
                    app.applicationInfo.sourceDir,
                    app.packageName,
                    Process.myUid(),
                    { ownCertPin(app) },
                    { hub.issueLaunchNonce() },
                    f.absolutePath,
                ),
            )
        }
    }
}

/** The pin of this app's signing certificates (see HelperHandoff.certPin); empty when unreadable. */
internal fun ownCertPin(context: Context): String = runCatching {
    val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
    val signing = info.signingInfo
    val certs = if (signing == null) null
    else if (signing.hasMultipleSigners()) signing.apkContentsSigners
    else signing.signingCertificateHistory
    HelperHandoff.certPin(certs?.map { it.toByteArray() })
}.getOrNull().orEmpty()
