/*
 * Checks the companion hub relay against CompanionHubStub. pair sets the bind URL and pairs with a
 * bind token, then runs McpService until both the hub and the app report the device online. One
 * test sends client requests through the hub and checks the bearer-token gate, plus the agent
 * endpoint behind the remote-agent flag and device access. The other unpairs and checks that the
 * hub socket, the relay state, the paired flag and the stored pairing are all gone. The keystore
 * stub is installed before each test.
 */
package com.pelberio.mika.mcp

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.remote.RelayState
import com.pelberio.mika.mcp.Harness.rpcBody
import com.pelberio.mika.mcp.Harness.waitFor
import com.pelberio.mika.settings.FeatureFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.hub.CompanionHubStub
import stubs.keystore.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    @Before fun keystore() = AndroidKeyStoreStub.install()

    /** Pairs with a bind token as the hub page's onPair does and runs the service that starts. */
    private fun pair(hub: CompanionHubStub) {
        app.mcp.relaySettings.setBindUrl(hub.bindUrl)
        // Pairing runs on the IO dispatcher and blocks until it is done, so the service started
        // next already has the pairing in place.
        runBlocking(Dispatchers.IO) { app.mcp.pairCompanionBind("pbind_test") }
        Harness.runService(app, McpService::class.java)
        // Both sides must agree: the stub must see the device online, and the app's relayState
        // must have reached Online.
        waitFor(what = "relay online") { hub.deviceOnline && app.mcp.relayState.value == RelayState.Online }
    }

    @Test
    fun hubRelaysAClientRequestToThePhone() = CompanionHubStub().use { hub ->
        pair(hub)
        val token = app.mcp.settings.token()
        // The token comes from the app's settings. The reply is a JSON object that carries the
        // relayed status and body.
        val reply = hub.request("POST", "/mcp", mapOf("Authorization" to "Bearer $token"), rpcBody("tools/list"))!!
        assertEquals(reply.toString(), 200, reply["status"]!!.jsonPrimitive.int)
        assertTrue(reply["body"]!!.jsonPrimitive.content.contains("mika_run_task"))

        // A wrong bearer token travels the same relay path and is answered with 401.
        val refused = hub.request("POST", "/mcp", mapOf("Authorization" to "Bearer nope"), rpcBody("tools/list"))!!
        assertEquals(401, refused["status"]!!.jsonPrimitive.int)

        // Remote agent mode reaches the phone's controls through the relay only while its device access is on.
        FeatureFlags.get(app).setRemoteAgentMcp(true)
        fun agentTools() = hub.request("POST", "/mcp/agent", mapOf("Authorization" to "Bearer $token"), rpcBody("tools/list"))!!
        // With the flag on, /mcp/agent answers 200. Turning device access off makes the same
        // request answer 404.
        assertEquals(200, agentTools()["status"]!!.jsonPrimitive.int)
        app.mcp.setRelayDeviceAccess(false)
        assertEquals(404, agentTools()["status"]!!.jsonPrimitive.int)
    }

    @Test
    fun unpairingRevokesTheSocketAndTurnsTheRelayOff() = CompanionHubStub().use { hub ->
        pair(hub)
        // unpairRelay blocks on IO. The hub's view of the socket is then polled until it reports
        // the device offline.
        runBlocking(Dispatchers.IO) { app.mcp.unpairRelay() }
        waitFor(what = "relay off") { !hub.deviceOnline }
        assertEquals(RelayState.Off, app.mcp.relayState.value)
        assertEquals(false, app.mcp.relaySettings.config.value.paired)
        // A token turned off with the relay is refused even if a frame still arrived.
        assertEquals(null, app.mcp.relaySettings.pairing())
    }
}
