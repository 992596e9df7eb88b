/*
 * Tests update checking against a local ReleasesStub. pointAt writes the stub's URL into the
 * updates preferences, and each check then reads it from there. The first test chains the check,
 * the automatic-update offer, the APK download and the dismiss step. Further tests cover asset
 * choice by ABI, failed and same-version checks, and the diagnostics text. A keystore stub is
 * installed before each test.
 */
package com.pelberio.mika.about

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ProviderConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubs.keystore.AndroidKeyStoreStub
import org.robolectric.RobolectricTestRunner
import stubs.releases.ReleasesStub

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    /**
     * Installed before each test, ahead of any app code that opens the keystore.
     */
    @Before
    fun keystore() = AndroidKeyStoreStub.install()

    /**
     * commit() writes synchronously, so the check that follows already reads the stub's URL.
     */
    private fun pointAt(stub: ReleasesStub) =
        app.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putString("release_api", stub.latestUrl).commit()

    /** The check finds a newer release with its notes; automatic updates download its APK only while on. */
    @Test
    fun checkFindsReleaseAndAutomaticUpdatesDownloadIt(): Unit = ReleasesStub().use { stub ->
        val apk = ByteArray(64 * 1024) { (it % 251).toByte() }
        stub.publish("v9.9.9", "Faster replies.", mapOf("Mika-9.9.9-x86.apk" to ByteArray(10), "Mika-9.9.9.apk" to apk))
        pointAt(stub)
        runBlocking { app.updates.check(manual = true) }
        val state = app.updates.state.value
        assertEquals(CheckStatus.Done, state.status)
        val update = state.update!!
        assertEquals("9.9.9", update.version)
        assertEquals("Faster replies.", update.notes)

        // Automatic updates start off, so the offer neither marks the update ready nor downloads a
        // file.
        runBlocking { app.automaticUpdates.offer(update) }
        assertNull(app.automaticUpdates.ready.value)
        assertFalse(app.apkUpdater.fileFor(update).exists())

        app.automaticUpdates.setEnabled(true)
        // Once enabled, the same offer downloads the APK and marks the update ready.
        runBlocking { app.automaticUpdates.offer(update) }
        assertEquals(update, app.automaticUpdates.ready.value)
        assertArrayEquals(apk, app.apkUpdater.fileFor(update).readBytes())

        // A dismissed update is not offered again.
        app.automaticUpdates.dismiss(update)
        runBlocking { app.automaticUpdates.offer(update) }
        assertNull(app.automaticUpdates.ready.value)
    }

    /** A device takes the APK built for its own ABI, not one whose ABI name starts with it. */
    @Test
    fun releaseTakesTheApkOfTheDevicesAbi() {
        // The x86_64 asset's name begins with the same stem as the x86 one's. With ABIs ["x86"], a
        // prefix match would wrongly pick /64, so the exact ABI must pick /32.
        val json = """{"tag_name":"v1.0","html_url":"https://example.org/r","assets":[
            {"name":"Mika-1.0-x86_64.apk","browser_download_url":"https://example.org/64"},
            {"name":"Mika-1.0-x86.apk","browser_download_url":"https://example.org/32"}]}"""
        assertEquals("https://example.org/32", Releases.fromGitHub(json, listOf("x86")).apkUrl)
    }

    /** No newer release: a failed check keeps what was found before, and the same version offers nothing. */
    @Test
    fun failedOrSameVersionCheckOffersNothing(): Unit = ReleasesStub().use { stub ->
        pointAt(stub)
        // The stub has published nothing yet, so the check fails.
        runBlocking { app.updates.check(manual = true) }
        assertEquals(CheckStatus.Failed, app.updates.state.value.status)
        stub.publish("v0.1.42", "This build.", mapOf("Mika-0.1.42.apk" to ByteArray(10)))
        runBlocking { app.updates.check(manual = true) }
        assertEquals(CheckStatus.Done, app.updates.state.value.status)
        // The release is recorded as the latest, but because it matches this build it is not
        // offered as an update.
        assertEquals("0.1.42", app.updates.state.value.latest?.version)
        assertNull(app.updates.state.value.update)
    }

    /** The diagnostics text names the models serving each role and leaves out keys and addresses. */
    @Test
    fun diagnosticsText() {
        // The provider is given a key and a loopback address that must not leak into the text.
        val id = app.providers.add("Stub", ProviderConfig.Kind.Custom, "http://127.0.0.1:9/v1", "sk-secret")
        app.providers.use(ModelRole.Main, id, "stub-model")
        val status = com.pelberio.mika.settings.SystemStatusMonitor(app, app.phone.shellControl).status.value
        val text = Diagnostics.render(DiagnosticsCollector.collect(app, status))
        assertTrue(text, text.contains("Custom stub-model"))
        // The model is named with its provider kind, but the key and the host are left out.
        assertFalse(text, text.contains("sk-secret") || text.contains("127.0.0.1"))
    }
}
