/*
 * Runs whole agent tasks against a stub chat model and stub search servers to check what the
 * web_search tool returns under each search setting. Each test writes a WebSearchConfig through
 * WebSearchSettings. It then starts a task in a new conversation with a goal that names the tool
 * call, waits for the turn to end and for the task list to empty, and checks the answer text. The
 * settings are the app's stored ones, so each test sets them again before every run.
 */
package com.pelberio.mika.search

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.chat.ServiceRunner
import com.pelberio.mika.chat.useStubModel
import com.pelberio.mika.chat.waitFor
import com.pelberio.mika.core.search.WebSearchProvider
import com.pelberio.mika.settings.WebSearchConfig
import com.pelberio.mika.settings.WebSearchEntry
import com.pelberio.mika.settings.WebSearchSettings
import com.pelberio.mika.task.TaskService
import java.net.ServerSocket
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.ChatCompletionsStub
import stubs.keystore.AndroidKeyStoreStub
import stubs.search.SearchApisStub
import stubs.search.SearxngStub

/** The agent's web_search tool searches through the engine the web search settings configure. */
@RunWith(RobolectricTestRunner::class)
class WebSearchToolTest {
    /**
     * A getter, so every use reads the application Robolectric provides for the running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<MikaApp>()

    /**
     * Stores a config that selects SearXNG and has only this endpoint. Passing enabled = false
     * keeps the entry but turns search off.
     */
    private fun searxng(endpoint: String, enabled: Boolean = true) = WebSearchSettings.get(app).set(
        WebSearchConfig(enabled, WebSearchProvider.SearXNG, mapOf(WebSearchProvider.SearXNG to WebSearchEntry(endpoint = endpoint))))

    /** Runs [goal] in a new conversation and returns the run's answer. */
    private fun run(goal: String): String {
        val chat = app.conversations.newConversation()
        TaskService.start(app, goal, chat)
        // The first wait drives the service until the turn has an outcome or a result. The second
        // waits until no runs remain, so the next run in the same test starts from an idle task
        // state.
        waitFor(ServiceRunner(app), 30_000) { app.conversations.turns(chat).any { it.outcome != null || it.result != null } }
        waitFor(null, 30_000) { app.taskState.runs.value.isEmpty() }
        // single() holds because the conversation is new and gets one goal. The result is
        // preferred, the outcome is the fallback, and a turn with neither gives an empty string.
        return app.conversations.turns(chat).single().let { it.result ?: it.outcome }.orEmpty()
    }

    @Test
    fun runSearchesTheWebThroughSearxng(): Unit = ChatCompletionsStub().use { llm ->
        SearxngStub(listOf(
            SearxngStub.Page("Kotlin coroutines guide", "https://kotlinlang.org/docs/coroutines-guide.html", "Coroutines basics"),
            SearxngStub.Page("Android developers", "https://developer.android.com", "Build apps"),
        )).use { searx ->
            useStubModel(app, llm)
            searxng(searx.baseUrl)
            // The goal holds the web_search call, with its JSON arguments, that the stub model is
            // expected to make.
            val answer = run("""Use web_search {"query":"kotlin coroutines"}""")
            // The answer must hold the first page's URL and snippet but not the second page's
            // host, so of the two pages only the first reaches it.
            assertTrue(answer, answer.startsWith("Done:") && "https://kotlinlang.org/docs/coroutines-guide.html" in answer &&
                "Coroutines basics" in answer && "developer.android.com" !in answer)
        }
    }

    /** With search off, or an engine that cannot be reached, the call comes back as a failure. */
    @Test
    fun searchOffOrUnreachableFails(): Unit = ChatCompletionsStub().use { llm ->
        useStubModel(app, llm)
        // Binding port 0 takes a free port. Closing the socket at once leaves nothing listening
        // there, so the address refuses connections.
        val closedPort = ServerSocket(0).use { it.localPort }
        searxng("http://127.0.0.1:$closedPort", enabled = false)
        val off = run("""Use web_search {"query":"weather"}""")
        assertTrue(off, "search_off" in off)
        searxng("http://127.0.0.1:$closedPort")
        val down = run("""Use web_search {"query":"weather"}""")
        // This is the same endpoint with search turned on. The failure now comes as ok false
        // without search_off, which keeps it apart from the disabled case above.
        assertTrue(down, "\"ok\":false" in down && "search_off" !in down)
    }

    /** Each hosted provider, its host moved by the endpoint setting, answers through web_search; a wrong key fails. */
    @Test
    fun runSearchesThroughEachHostedProvider(): Unit = ChatCompletionsStub().use { llm ->
        AndroidKeyStoreStub.install()
        // The stub serves both pages. The loop below shows that key-1, and an empty key for You,
        // get answers, while key-2 is refused.
        SearchApisStub("key-1", listOf(
            SearxngStub.Page("Kotlin coroutines guide", "https://kotlinlang.org/docs/coroutines-guide.html", "Coroutines basics"),
            SearxngStub.Page("Android developers", "https://developer.android.com", "Build apps"),
        )).use { apis ->
            useStubModel(app, llm)
            fun search(p: WebSearchProvider, key: String): String {
                // The stub's base URL goes into the entry's endpoint, which moves each hosted
                // provider's host to the stub.
                WebSearchSettings.get(app).set(WebSearchConfig(true, p, mapOf(p to WebSearchEntry(apis.baseUrl, key))))
                return run("""Use web_search {"query":"kotlin coroutines"}""")
            }
            // You runs twice, once with an empty key, and both runs must succeed.
            for ((p, key) in listOf(WebSearchProvider.You to "", WebSearchProvider.You to "key-1", WebSearchProvider.Jina to "key-1",
                WebSearchProvider.Exa to "key-1", WebSearchProvider.Keirolabs to "key-1")) {
                val answer = search(p, key)
                assertTrue("$p: $answer", answer.startsWith("Done:") && "coroutines-guide.html" in answer &&
                    "Coroutines basics" in answer && "developer.android.com" !in answer)
            }
            val wrong = search(WebSearchProvider.You, "key-2")
            // A wrong key gives authentication_failed and returns none of the results.
            assertTrue(wrong, "authentication_failed" in wrong && "coroutines-guide" !in wrong)
        }
    }
}
