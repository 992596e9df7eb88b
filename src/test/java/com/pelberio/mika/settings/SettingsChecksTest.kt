/*
 * Checks settings pages whose choices must survive a new activity or that reflect state kept
 * elsewhere in the app: developer flags, per-app access rules, run stats and notification
 * channels. settings starts the activity and taps down a path of rows. again destroys an activity
 * and walks the same path in a new one, so a state shown there comes from where the page reads it
 * and not from the old screen. Package manager entries are added through Robolectric shadows so
 * that the pages have an app to list and a settings activity to open.
 */
package com.pelberio.mika.settings

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pelberio.mika.chat.Rig
import com.pelberio.mika.ui.ExchangeStatus
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.StartRig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import com.pelberio.mika.ui.mainThreadComposeRule

/** The settings pages that keep a choice or show a check: developer options, app access, run stats, notifications. */
@RunWith(RobolectricTestRunner::class)
class SettingsChecksTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }
    /**
     * A getter, so every use reads the flags of the app the rig holds.
     */
    private val flags get() = FeatureFlags.get(rig.app)

    private fun settings(vararg path: String): ActivityController<MainActivity> =
        rig.start().also { rig.tap("Settings"); path.forEach(rig::tap) }

    /**
     * The old activity is fully torn down before the new one starts, so two copies of the page
     * never compete for the same nodes.
     */
    private fun again(a: ActivityController<MainActivity>, vararg path: String) {
        a.pause().stop().destroy()
        settings(*path)
    }

    /** The app access page lists one app here: its operate and share switches. */
    private fun switches() = rule.onAllNodes(isToggleable())

    @Test
    fun developerOptionsAreKept() {
        rig.pairedBefore()
        val first = settings("Advanced", "Developer options")
        // Scrolled into view first, because the row may be below the visible part of the page.
        rule.onNodeWithTag("dev-remote-agent-mcp").apply { performScrollTo() }.performClick()
        rig.waitFor { flags.remoteAgentMcp() }
        again(first, "Advanced", "Developer options")
        rule.onNodeWithTag("dev-remote-agent-mcp").assertIsOn()
        flags.setRemoteAgentMcp(false) // the flags live for the whole process
    }

    @Test
    fun appAccessRulesAreKeptWhereTheRunsReadThem() {
        rig.pairedBefore()
        val maps = "com.example.maps"
        // Registers one launcher activity, so the access page lists a single app, Maps, with its
        // two switches.
        shadowOf(rig.app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = maps; name = "$maps.Main" }; nonLocalizedLabel = "Maps" },
        )
        val first = settings("App access")
        rig.waitForText("Maps")
        // Index 1 is share and index 0 is operate. Sharing is turned on first; turning operate off
        // then blocks Maps and takes sharing away.
        switches()[1].performClick()
        assertTrue(rig.app.appAccess.current().canShare(maps))
        switches()[0].performClick()
        assertEquals(setOf(maps), rig.app.appAccess.current().blocked)
        assertFalse(rig.app.appAccess.current().canShare(maps))

        again(first, "App access")
        rig.waitForText("Maps")
        // After a new start, the blocked app's operate switch is off, and its share switch still
        // shows on but is disabled.
        switches()[0].assertIsOff()
        switches()[1].assertIsOn().assertIsNotEnabled()
    }

    @Test
    fun unreadableAppAccessRulesDisableTheSwitches() {
        // The malformed file makes the rules unavailable, and the page shows the warning instead.
        File(rig.app.filesDir, "app-access.json").writeText("{not json")
        rig.pairedBefore()
        settings("App access")
        rig.waitForText("The app access rules can't be read, so no screen is shared until this is fixed.")
        assertFalse(rig.app.appAccess.current().available)
    }

    @Test
    fun aRunShowsInRunStatsAndItsChannelsOnTheNotificationsPage() {
        // A run made through the chat Rig gives Run stats one finished run with calls to show.
        // Waiting for the task state to go idle keeps the run from overlapping the pages below.
        Rig().use { run ->
            assertTrue(run.send("Say hello"))
            run.status<ExchangeStatus.Done>()
            run.until { !rig.app.taskState.busy.value }
        }
        rig.pairedBefore()
        val first = settings("Advanced", "Developer options", "Run stats")
        rig.waitForText("Per run")
        assertTrue(rig.shows("1 calls", substring = true))
        rig.back(first); rig.back(first)

        rig.tap("Notifications")
        rig.waitForText("Task channels")
        assertTrue(rig.shows("Pops up") && !rig.shows("Off"))
        // Setting the task_result_v2 channel's importance to none, then pausing and resuming the
        // activity, leads the page to show Off.
        rig.app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel("task_result_v2").importance = NotificationManager.IMPORTANCE_NONE
        first.pause().resume()
        rig.waitForText("Off")
        val channelPage = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        // A resolver for the channel settings intent is registered so that tapping Task results
        // can start it. The started intent must carry the channel id.
        shadowOf(rig.app.packageManager).addResolveInfoForIntent(channelPage,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Channel" } })
        rig.tap("Task results")
        val opened = shadowOf(first.get()).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.action)
        assertEquals("task_result_v2", opened.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    }
}
