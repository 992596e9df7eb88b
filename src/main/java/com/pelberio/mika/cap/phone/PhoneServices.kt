/*
 * The hub of phone control the app builds once (MikaApp.phone): the helper hub and the built-in
 * shell manager that starts the helper over wireless debugging or root, the shell control the
 * screens drive, the shared shell task runs hold, pairing, accessibility recovery with its
 * consent settings, and the setup prompt. of reaches it from any context through the application.
 */
package com.pelberio.mika.cap.phone

import android.content.Context
import com.pelberio.mika.cap.phone.setup.BuiltinShellManager
import com.pelberio.mika.cap.phone.setup.PairingCoordinator
import com.pelberio.mika.cap.phone.setup.PhoneRecovery
import com.pelberio.mika.cap.phone.setup.PhoneSetupPrompt
import com.pelberio.mika.cap.phone.setup.RecoverySettings
import com.pelberio.mika.cap.phone.shell.HelperHub
import com.pelberio.mika.cap.phone.shell.SharedShell
import com.pelberio.mika.core.shell.BuiltinShellControl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class PhoneServices(context: Context) {
    /** Implemented by the application that holds the one instance. */
    interface Owner {
        val phone: PhoneServices
    }

    private val app = context.applicationContext

    val hub = HelperHub(app)

    val recoverySettings = RecoverySettings(app)

    val shellManager = BuiltinShellManager(app, hub) { recoverySettings.consent.value }

    val shellControl: BuiltinShellControl get() = shellManager.engine

    val sharedShell = SharedShell(hub, shellManager::need)

    val pairing = PairingCoordinator(shellControl, CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate))

    val recovery = PhoneRecovery(app, hub, shellControl) { recoverySettings.consent.value }

    val setupPrompt = PhoneSetupPrompt(app)

    companion object {
        fun of(context: Context): PhoneServices = (context.applicationContext as Owner).phone
    }
}
