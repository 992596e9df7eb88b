package com.pelberio.mika.chat

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ActivityScenario
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.SystemStatusMonitor
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.ui.ChatScreen
import com.pelberio.mika.ui.Exchange
import com.pelberio.mika.ui.ExchangeStatus
import com.pelberio.mika.ui.theme.MikaTheme
import android.os.Looper
import com.pelberio.mika.MikaApp
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.task.TaskService
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.keystore.AndroidKeyStoreStub
import stubs.llm.ChatCompletionsStub

/** Points the main model at [stub] the way the Models page does, and marks the phone guide seen. */
fun useStubModel(app: MikaApp, stub: ChatCompletionsStub) {
    AndroidKeyStoreStub.install()
    val store = app.providers
    val id = store.add("Stub", ProviderConfig.Kind.Custom, stub.baseUrl, "test-key")
    runBlocking { store.listModels(id) }
    store.use(ModelRole.Main, id, store.providers.value.first { it.id == id }.models!!.first().id)
    store.setTested(id, true)
    app.phone.setupPrompt.markGuideSeen()
}

/** Delivers the services the app started since the last call to one TaskService, as Android would. */
class ServiceRunner(private val app: MikaApp) {
    var controller: ServiceController<TaskService>? = null
    private var startId = 0

    /** Runs every pending start intent; returns how many there were. */
    fun deliver(): Int {
        var n = 0
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: return n
            if (intent.component?.className != TaskService::class.java.name) continue
            val c = controller ?: Robolectric.buildService(TaskService::class.java, intent).create().also { controller = it }
            c.withIntent(intent).startCommand(0, ++startId)
            n++
        }
    }
}

/** Idles the main looper and delivers service starts until [done] holds or [timeoutMs] passes. */
fun waitFor(runner: ServiceRunner?, timeoutMs: Long = 20_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        runner?.deliver()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

/** Shows the real ChatScreen with MikaApp's chat and flows, as MikaRootContent builds it. */
fun showChatScreen(app: MikaApp): ActivityScenario<ComponentActivity> {
    shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    return ActivityScenario.launch(ComponentActivity::class.java).onActivity { activity ->
        activity.setContent {
            MikaTheme {
                ChatScreen(
                    vm = app.chat, check = Prerequisites.check(SystemStatusMonitor(app, app.phone.shellControl).status.value, true),
                    frames = app.taskState.frames, webScreenOpen = app.tasks.webScreenOpen,
                    pipOperated = app.taskState.pipInput, pipOperateEnabled = false, reduceMotion = true,
                    onOpenDrawer = {}, onFiles = {}, onSettings = {}, onRun = {}, phoneSetupNeeded = false,
                    onPhoneSetup = {}, onOpenLink = {}, onSource = { _, _ -> }, voice = app.voice,
                    onSpeechModel = {}, onTeach = {},
                )
            }
        }
    }
}

/** FileProvider caches its roots statically, which would keep an earlier test's data directory. */
fun forgetFileProviderRoots() {
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** MikaApp with the stub model configured, its chat, and the service starts it makes. */
class Rig : AutoCloseable {
    val stub = ChatCompletionsStub()
    val app: MikaApp = ApplicationProvider.getApplicationContext()
    val runner = ServiceRunner(app)
    val chat get() = app.chat
    val check = Prerequisites.check(SystemStatusMonitor(app, app.phone.shellControl).status.value, true)

    init { useStubModel(app, stub); forgetFileProviderRoots() }

    /**
     * notes.txt offered by another app through its content provider (here the app's own). Robolectric's
     * ParcelFileDescriptor cannot open files on this JVM (java.io is closed to reflection), so the bytes
     * go to the resolver directly; the name and size still come from the provider's query.
     */
    fun offeredNotes(): Uri {
        val file = File(app.cacheDir, "notes.txt").apply { writeText("milk, eggs") }
        return FileProvider.getUriForFile(app, AttachFilesProvider.authority(app.packageName), file)
            .also { shadowOf(app.contentResolver).registerInputStream(it, file.inputStream()) }
    }

    fun send(text: String): Boolean = chat.send(text, check)
    fun last(): Exchange = chat.ui.value.exchanges.last()
    fun until(done: () -> Boolean) = waitFor(runner, done = done)
    /** Waits until the last exchange's status is a [T] and returns it. */
    inline fun <reified T : ExchangeStatus> status(): T { until { last().status is T }; return last().status as T }

    override fun close() {
        // Leaves no run behind for the next test: stop what is still going and let it settle.
        if (chat.currentRunning()) { chat.cancel(); runCatching { until { !app.taskState.busy.value } } }
        stub.close()
    }
}
