/*
 * Checks where the app opens at start-up. A fresh start shows the companion welcome with pairing,
 * and the capsule is Off. Once a relay pairing is saved, a start opens phone setup; dismissing it
 * leads home, and every later start goes straight to the home screen.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.core.remote.RelayPairing
import com.pelberio.mika.settings.FeatureFlags
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = mainThreadComposeRule()
    /**
     * Lazy, so the rig is built inside each test, after the rule is set up.
     */
    private val rig by lazy { StartRig(rule) }

    @Test
    fun firstStartShowsTheCompanionWelcome() {
        // MikaApp.onCreate ran through: the teach runtime is built and the capsule starts off.
        rig.app.teach.ui.value
        assertEquals(CapsuleMode.Off, FeatureFlags.get(rig.app).capsuleMode())
        rig.start()
        assertTrue(rig.shows("Connect to your Mika hub over the internet.") && rig.shows("Scan to pair"))
        assertFalse(rig.shows("Hub"))
    }

    @Test
    fun laterStartsGoToPhoneSetupUntilItsGuideIsSeenThenHome() {
        // A saved relay pairing is enough for the next start to treat the phone as paired.
        rig.app.mcp.relaySettings.save(RelayPairing("http://127.0.0.1:9/", "ts_old"))
        val first = rig.start()
        assertTrue(rig.shows("Phone setup"))
        rig.tap("Later")
        assertTrue(rig.shows("Hub"))
        // The first activity is fully torn down, so the second start really is a new launch.
        first.pause().stop().destroy()
        // The guide seen, the next start opens on the home screen at once.
        rig.start()
        assertTrue(rig.shows("Hub") && rig.shows("Connect via USB"))
        assertFalse(rig.shows("Phone setup") || rig.shows("Scan the QR code from your hub to pair."))
    }
}
