/*
 * Tests provider setup through ModelSetupViewModel against a stub chat-completions server. Adding
 * a provider lists its models, picking one by hand runs a test call before the model is assigned
 * to a role, and calls through the assigned model are counted in usage and limited by a daily
 * budget. The view model works on a background scope that is cancelled after each test, so until
 * polls its state while idling the main looper. A keystore stub is installed before each test, and
 * the key itself must not appear in providers.json.
 */
package com.pelberio.mika.settings

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.ui.ListState
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.ModelSetupViewModel
import com.pelberio.mika.ui.UsageScreen
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubs.keystore.AndroidKeyStoreStub
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.llm.ChatCompletionsStub
import com.pelberio.mika.ui.mainThreadComposeRule

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    @get:Rule
    val rule = mainThreadComposeRule(MainActivity::class.java)

    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    /**
     * SupervisorJob keeps one failed child from cancelling the others. The scope is cancelled in
     * end.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Before
    fun keystore() = AndroidKeyStoreStub.install()

    @After
    fun end(): Unit = scope.cancel()

    /**
     * Polls for up to 10 seconds. Each round idles the main looper so posted work runs, then
     * sleeps 20 ms. A timeout throws with the name of what was awaited.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun ask(text: String) = runBlocking {
        // Blocks on a real completion through the model assigned to Main. The !! fails the test
        // when no model is assigned.
        app.providers.modelFor(ModelRole.Main)!!.complete("", listOf(Message(Role.User, listOf(Part.Text(text)), Author.User)), emptyList())
    }

    /** Adds a provider with its key, lists and tests its model, assigns the roles and counts a call. */
    @Test
    fun providerAddedTestedAssignedAndCounted(): Unit = ChatCompletionsStub().use { stub ->
        val store = app.providers
        val vm = ModelSetupViewModel(store, scope)
        val id = vm.add("Stub", ProviderConfig.Kind.Custom, stub.baseUrl, "sk-test-1234")
        // Listing runs on the scope, so the test waits until the stub's single model appears in
        // the stored provider.
        until("the model list") { store.providers.value.single { it.id == id }.models?.map { it.id } == listOf("stub-model") }
        // The shown mask keeps only the last four characters of the key, and the settings file
        // does not contain the key.
        assertEquals("••••1234", vm.state.value.masks[id])
        assertFalse(File(app.filesDir, "settings/providers.json").readText().contains("sk-test-1234"))

        vm.manualPick(ModelRole.Main, store.providers.value.single { it.id == id }, "stub-model")
        // The pick returns to Idle once its test call is done. By then the stub has counted
        // exactly that one request.
        until("the model test") { vm.state.value.manualPick[id] == ListState.Idle }
        assertEquals(1, stub.requests)
        assertEquals("stub-model", store.configFor(ModelRole.Main)?.model)
        assertTrue(store.providers.value.single { it.id == id }.tested)
        // Vision and Light follow Main until set otherwise.
        assertEquals("stub-model", store.configFor(ModelRole.Vision)?.model)
        // Turning Light off leaves it with no config, while Vision still follows Main.
        vm.setRole(ModelRole.Light, RoleChoice.Off)
        assertNull(store.configFor(ModelRole.Light))

        val reply = ask("hello")
        // For the prompt hello the stub replies Answer: hello, and usage then holds one entry with
        // one call for stub-model.
        assertEquals("Answer: hello", (reply.parts.single() as Part.Text).text)
        val entry = app.usage.entries().single()
        assertEquals(1, entry.calls)
        assertEquals("stub-model", entry.model)

        // Replaces the activity's content with the usage screen alone, so the call count and the
        // model name are read from it.
        rule.runOnUiThread { rule.activity.setContent { UsageScreen(app.usage, store, back = {}, openBilling = {}) } }
        rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasText("1 calls", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("stub-model").assertExists()
    }

    /** A model whose test call fails is not assigned; a spent daily budget refuses further calls. */
    @Test
    fun failedTestAndDailyBudget(): Unit = ChatCompletionsStub().use { stub ->
        val store = app.providers
        val vm = ModelSetupViewModel(store, scope)
        // A port taken and released at once, so nothing listens on it and both the listing and the
        // test call fail.
        val closedPort = ServerSocket(0).use { it.localPort }
        val dead = vm.add("Dead", ProviderConfig.Kind.Custom, "http://127.0.0.1:$closedPort/v1", "sk-x")
        until("the failed listing") { vm.state.value.listing[dead] is ListState.Failed }
        vm.manualPick(ModelRole.Main, store.providers.value.single { it.id == dead }, "some-model")
        until("the failed model test") { vm.state.value.manualPick[dead] is ListState.Failed }
        // After the failed test, Main stays unassigned and the provider stays untested.
        assertNull(store.configFor(ModelRole.Main))
        assertFalse(store.providers.value.single { it.id == dead }.tested)

        val id = vm.add("Stub", ProviderConfig.Kind.Custom, stub.baseUrl, "sk-test")
        vm.use(ModelRole.Main, store.providers.value.single { it.id == id }, "stub-model")
        // With a budget of 20, the first call goes through and the second is refused with
        // DailyBudgetExceeded. Setting null removes the limit, and calls work again.
        assertTrue(vm.setDailyBudget(store.providers.value.single { it.id == id }, 20))
        ask("first call within the budget")
        val refused = runCatching { ask("second call over it") }.exceptionOrNull()
        assertTrue("$refused", refused is ModelError.DailyBudgetExceeded)
        assertTrue(vm.setDailyBudget(store.providers.value.single { it.id == id }, null))
        ask("no budget any more")
    }
}
