/*
 * Checks two network settings directly on their stores. A proxy set in NetProxyStore carries model
 * calls, and WebSearchSettings gives a search service only for an enabled SearXNG config with a
 * valid endpoint. The keystore stub is installed before each test, and the proxy is cleared after
 * each test so the next one starts with direct connections.
 */
package com.pelberio.mika.settings

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.search.WebSearchHit
import com.pelberio.mika.core.search.WebSearchProvider
import com.pelberio.mika.core.search.WebSearchResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStub
import stubs.llm.ChatCompletionsStub
import stubs.search.SearxngStub

@RunWith(RobolectricTestRunner::class)
class NetworkSettingsTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    @Before
    fun keystore() = AndroidKeyStoreStub.install()

    @After
    fun direct() = NetProxyStore.get(app).set(null)

    /** With the proxy set, model calls to a host this machine cannot resolve go through the proxy. */
    @Test
    fun proxyCarriesModelCalls() = ChatCompletionsStub().use { proxy ->
        val id = app.providers.add("Remote", ProviderConfig.Kind.Custom, "http://models.example.invalid/v1", "sk-test")
        // The provider points at a host under the reserved .invalid domain, which does not
        // resolve.
        app.providers.use(ModelRole.Main, id, "remote-model")
        fun ask() = runBlocking {
            app.providers.modelFor(ModelRole.Main)!!.complete("", listOf(Message(Role.User, listOf(Part.Text("hi")), Author.User)), emptyList())
        }
        // Without a proxy, the call to the unresolvable host fails.
        assertTrue(runCatching { ask() }.isFailure)
        // The proxy address is the stub's scheme, host and port, with the path dropped. The stub
        // then receives the request meant for the remote host, answers Answer: hi, and counts one
        // request.
        NetProxyStore.get(app).set("http://${proxy.baseUrl.removePrefix("http://").substringBefore('/')}")
        assertEquals("Answer: hi", (ask().parts.single() as Part.Text).text)
        assertEquals(1, proxy.requests)
    }

    /** Saved SearXNG settings give a search engine that answers from the instance; off or incomplete gives none. */
    @Test
    fun webSearchThroughSearxng() = SearxngStub(listOf(
        SearxngStub.Page("Kotlin coroutines guide", "https://kotlinlang.org/docs/coroutines-guide.html", "Coroutines basics"),
        SearxngStub.Page("Android developers", "https://developer.android.com", "Build apps"),
    )).use { searx ->
        val settings = WebSearchSettings.get(app)
        val entries = mapOf(WebSearchProvider.SearXNG to WebSearchEntry(endpoint = searx.baseUrl))
        settings.set(WebSearchConfig(enabled = false, provider = WebSearchProvider.SearXNG, entries = entries))
        // When disabled, no service is given, even with a valid entry.
        assertNull(settings.service())
        // A malformed endpoint is refused when it is saved, so set itself throws.
        assertTrue(runCatching { settings.set(WebSearchConfig(true, WebSearchProvider.SearXNG, mapOf(WebSearchProvider.SearXNG to WebSearchEntry(endpoint = "not a url")))) }.isFailure)
        settings.set(WebSearchConfig(enabled = true, provider = WebSearchProvider.SearXNG, entries = entries))
        // The search asks for up to 5 hits. The expected Success holds only the first page's hit.
        val result = runBlocking { settings.service()!!.search("kotlin coroutines", 5) }
        assertEquals(WebSearchResult.Success(listOf(WebSearchHit("Kotlin coroutines guide",
            "https://kotlinlang.org/docs/coroutines-guide.html", "Coroutines basics"))), result)
    }
}
