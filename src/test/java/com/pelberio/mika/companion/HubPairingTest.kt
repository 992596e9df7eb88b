package com.pelberio.mika.companion

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.TextView
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.pelberio.mika.R
import com.pelberio.mika.ui.StartRig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.hub.CompanionHubStub
import com.pelberio.mika.ui.mainThreadComposeRule

/** Pairing with the hub from onboarding (pasted token, deep link, QR scan) and the home screen after it. */
@RunWith(RobolectricTestRunner::class)
class HubPairingTest {
    @get:Rule val rule = mainThreadComposeRule()
    /**
     * lazy delays building the rig until first use, after JUnit has applied the compose rule.
     */
    private val rig by lazy { StartRig(rule) }
    /**
     * Each test instance gets its own hub, which stopHub closes after the test.
     */
    private val hub = CompanionHubStub()

    @org.junit.After fun stopHub() = hub.close()

    /**
     * A null pairing or gateway gives null, and null == true is false, so an unpaired app fails
     * this check.
     */
    private fun pairedWithHub() = rig.app.mcp.relaySettings.pairing()?.gateway?.contains(":${hub.port}") == true

    @Test
    fun pastedTokenPairsThenPhoneSetupThenHomeShowsTheHubOnline() {
        // Set before start(), so onboarding binds against the local hub.
        rig.app.mcp.relaySettings.setBindUrl(hub.bindUrl)
        rig.start()
        rig.tap("Scan to pair")
        // A bare token rather than a full link, which the flow still accepts.
        rule.onNodeWithTag("companion-bind-input").performTextInput("pbind_paste1")
        rig.tap("Done")
        rig.waitForText("Phone setup")
        assertTrue(pairedWithHub())
        rig.tap("Later")
        // Waits both for the Online label and for the hub to report the device connected.
        rig.waitFor(what = "hub online") { rig.shows("Online") && hub.deviceOnline }
        // The home rows: the phone helper is not running, so the USB card shows its command and
        // the remote MCP row stays hidden; nothing asks to pair any more.
        assertTrue(rig.shows("Connect via USB") && rig.shows(rig.app.mcp.usbCommand()))
        assertFalse(rig.shows("Remote MCP") || rig.shows("Scan to pair"))
    }

    @Test
    fun deepLinkPairsAtOnce() {
        rig.app.mcp.relaySettings.setBindUrl(hub.bindUrl)
        // The deep link pairs without any taps; the token is in its t query parameter.
        rig.start(Intent(Intent.ACTION_VIEW, Uri.parse("mika://bind?t=pbind_link1")))
        rig.waitForText("Phone setup")
        assertTrue(pairedWithHub())
    }

    @Test
    fun qrScanAsksForTheCameraThenPairsWithTheScannedLink() {
        rig.app.mcp.relaySettings.setBindUrl(hub.bindUrl)
        val main = rig.start()
        rig.tap("Scan to pair")
        // As in the other tests, the first tap opens the pairing panel; the second hits its scan
        // control, which asks for the camera.
        rig.tap("Scan to pair")
        val asked = shadowOf(main.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // The permission is granted on the shadow app and the result is delivered by hand, in
        // place of the system dialog.
        shadowOf(rig.app).grantPermissions(Manifest.permission.CAMERA)
        @Suppress("DEPRECATION")
        main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The scanner is started for a result, so the test polls until Robolectric has recorded
        // that start.
        rig.waitFor(what = "scanner") { shadowOf(main.get()).peekNextStartedActivityForResult() != null }
        val scan = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(CompanionQrScanActivity::class.java.name, scan.intent.component?.className)
        // Builds the scanner activity from the recorded intent only to check its prompt, then
        // tears it down; the scan result is delivered separately below.
        val scanner = Robolectric.buildActivity(CompanionQrScanActivity::class.java, scan.intent).setup()
        assertEquals(rig.app.getString(R.string.companion_bind_scan_prompt), scanner.get().findViewById<TextView>(R.id.companion_scan_hint)!!.text.toString())
        scanner.pause().stop().destroy()
        // The scan returns a full https bind link in SCAN_RESULT, and pairing takes the token from
        // it.
        shadowOf(main.get()).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "https://hub.example/bind?t=pbind_qr1"))
        rig.waitForText("Phone setup")
        assertTrue(pairedWithHub())
    }

    @Test
    fun unreadableTextOrAnUnreachableHubAsksToPairAgain() {
        rig.app.mcp.relaySettings.setBindUrl(hub.bindUrl)
        rig.start()
        rig.tap("Scan to pair")
        // Text with no token in it ends in the pair-again prompt.
        rule.onNodeWithTag("companion-bind-input").performTextInput("hello")
        rig.tap("Done")
        rig.waitForText("Pair again")
        // With the hub closed, the next bind cannot reach it.
        hub.close()
        rule.onNodeWithTag("companion-bind-input").performTextReplacement("pbind_down1")
        rig.tap("Done")
        // Waits for the failed bind to settle: the retry prompt and Done are both shown and Phone
        // setup is not.
        rig.waitFor(what = "bind to end") { rig.shows("Pair again") && rig.shows("Done") && !rig.shows("Phone setup") }
        // Neither failed attempt saved a pairing.
        assertNull(rig.app.mcp.relaySettings.pairing())
    }

    @Test
    fun homeOffersToPairAgainWhenTheHubRefusesTheDevice() {
        // Seeds a pairing to this hub with a token it refuses; with the relay enabled, home opens
        // by offering to pair again.
        rig.pairedBefore(gateway = "http://127.0.0.1:${hub.port}/", token = "ts_revoked")
        rig.app.mcp.relaySettings.setBindUrl(hub.bindUrl)
        rig.app.mcp.setRelayEnabled(true)
        val home = rig.start()
        rig.waitForText("Pair again")
        rig.tap("Scan to pair")
        rule.onNodeWithTag("companion-bind-input").performTextInput("pbind_again1")
        rig.tap("Done")
        rig.waitFor(what = "hub online") { rig.shows("Online") && hub.deviceOnline }
        assertFalse(rig.shows("Scan to pair"))
        // After going back from the pairing screen, home must still show the new pairing online.
        rig.back(home)
        assertTrue(rig.shows("Online"))
    }
}
