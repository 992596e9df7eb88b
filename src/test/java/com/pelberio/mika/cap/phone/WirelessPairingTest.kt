package com.pelberio.mika.cap.phone

import android.provider.Settings
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextReplacement
import com.pelberio.mika.core.remote.RelayPairing
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.ui.StartRig
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemProperties
import stubs.adb.AdbdStub
import stubs.helper.HelperShellStub
import com.pelberio.mika.ui.mainThreadComposeRule

/** Phone setup pairs over wireless debugging with the code the phone shows, then starts the helper through adbd. */
@RunWith(RobolectricTestRunner::class)
class WirelessPairingTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }

    @Test
    fun aWrongCodeIsRefusedThenTheShownCodePairsAndTheHelperConnects() {
        val app = rig.app
        AdbdStub("482913") { nonce -> app.phone.hub.attach(HelperShellStub(app), nonce) }.use { adbd ->
            ShadowSystemProperties.override("service.adb.tls.port", "${adbd.connectPort}")
            for (key in listOf(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, Settings.Global.ADB_ENABLED, "adb_wifi_enabled")) {
                Settings.Global.putInt(app.contentResolver, key, 1)
            }
            app.mcp.relaySettings.save(RelayPairing("http://127.0.0.1:9/", "ts_old"))
            rig.start()
            // The guide asks for the accessibility service first; the user skips it for now.
            rig.tap("Skip for now")
            pair("111111", adbd.pairingPort)
            rig.waitForText("Wrong pairing code")
            pair("482 913", adbd.pairingPort)
            rig.waitForText("The phone helper is running. Mika can now operate this phone.", 20_000)
            assertEquals(BuiltinShellStatus.Running, app.phone.shellControl.status.value)
        }
    }

    private fun pair(code: String, port: Int) {
        // The entry is a toggle, and it stays open after a refused code unless the step was redrawn.
        val hint = "The code and port are shown under Pair device with pairing code."
        if (!rig.shows(hint)) rig.tap("Enter the code here instead")
        rig.waitForText(hint)
        rule.onNodeWithTag("setup-code").performTextReplacement(code)
        rule.onNodeWithTag("setup-port").performTextReplacement("$port")
        rig.tap("Pair")
    }
}
