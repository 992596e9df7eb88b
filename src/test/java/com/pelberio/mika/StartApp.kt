/*
 * The start command (not a test): starts MikaApp and MainActivity under Robolectric as a user
 * would, with the LLM stand-in set as the main model and the hub stand-in as the bind API, then
 * follows the steps given with -Dsteps ("tap Settings; back", or @file with one step a line) and
 * prints the screen's texts after each step ("*" marks what can be tapped). Steps:
 *   tap TEXT   taps the first node whose text or description is TEXT (then one containing it)
 *   type TEXT  types into the focused field, else the first text field
 *   back       the system back
 *   wait MS    lets MS milliseconds of real time pass (network, services)
 *   png FILE   saves a screenshot
 *   intent X   hands MainActivity an intent: a link (mika://bind?t=pbind_x) or an extra K=V / K
 *              (open_conversation=ID, open_calls, open_teach, teach_goal=G)
 *   share TEXT shares TEXT into the app
 * Run: mvn -q test-compile surefire:test -Dtest=StartApp -Dsteps='tap Settings; back' -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.pelberio.mika

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.*
import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.ui.MainActivity
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import stubs.hub.CompanionHubStub
import stubs.keystore.AndroidKeyStoreStub
import stubs.llm.ChatCompletionsStub
import com.pelberio.mika.ui.mainThreadComposeRule

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = mainThreadComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<MikaApp>()
    private val services = HashMap<String, ServiceController<out Service>>()

    @Test
    fun run(): Unit = ChatCompletionsStub().use { llm ->
        AndroidKeyStoreStub.install()
        CompanionHubStub().use { hub ->
            val id = app.providers.add("Stub", ProviderConfig.Kind.Custom, llm.baseUrl, "stub-key")
            runBlocking { app.providers.listModels(id) }
            app.providers.use(ModelRole.Main, id, "stub-model")
            app.mcp.relaySettings.setBindUrl(hub.bindUrl)
            val raw = System.getProperty("steps").orEmpty()
            val steps = (if (raw.startsWith("@")) File(raw.drop(1)).readText() else raw)
                .split(';', '\n').map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
            settle(300); screen("start")
            for (step in steps) {
                val arg = step.substringAfter(' ', "")
                runCatching {
                    when (step.substringBefore(' ')) {
                        "tap" -> node(arg).apply { runCatching { performScrollTo() } }.performClick()
                        "type" -> (if (rule.onAllNodes(isFocused() and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty())
                            rule.onAllNodes(isFocused() and hasSetTextAction())[0] else rule.onAllNodes(hasSetTextAction())[0]).performTextInput(arg)
                        "back" -> activity.get().onBackPressedDispatcher.onBackPressed()
                        "wait" -> settle(arg.toLong())
                        "png" -> activity.get().window.decorView.let { v -> Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) } }
                            .let { b -> File(arg).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
                        "intent" -> activity.newIntent(if ("://" in arg) Intent(Intent.ACTION_VIEW, Uri.parse(arg)) else Intent().apply {
                            val (k, v) = arg.split('=', limit = 2).let { it[0] to it.getOrNull(1) }
                            if (v == null) putExtra(k, true) else putExtra(k, v)
                        })
                        "share" -> activity.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg))
                        else -> error("unknown step")
                    }
                }.onFailure { println("!! $step: ${it.message?.lines()?.first()}") }
                settle(200); screen(step)
            }
            activity.pause().stop().destroy(); Unit
        }
    }

    /** The first node showing [text], tappable ones first, then one whose text contains it. */
    private fun node(text: String): SemanticsNodeInteraction {
        for (sub in listOf(false, true)) for (tappable in listOf(true, false)) {
            val m = (hasText(text, sub) or hasContentDescription(text, sub)).let { if (tappable) it and hasClickAction() else it }
            if (rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()) return rule.onAllNodes(m)[0]
        }
        error("nothing shows \"$text\"")
    }

    /** Lets [ms] of real time pass, running the main looper and the services the app starts. */
    private fun settle(ms: Long) {
        var last = System.currentTimeMillis()
        val end = last + ms
        do {
            // The main looper's clock moves by the real time that passed, so delayed work runs.
            System.currentTimeMillis().let { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(it - last)); last = it }
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                runCatching {
                    @Suppress("UNCHECKED_CAST") val cls = Class.forName(intent.component!!.className) as Class<Service>
                    services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }.withIntent(intent).startCommand(0, 1)
                }.onFailure { println("!! service ${intent.component?.shortClassName}: $it") }
            }
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        rule.waitForIdle()
    }

    /** Prints every text on screen, one node a line, "*" before what can be tapped. */
    private fun screen(title: String) {
        println("== $title")
        fun walk(node: SemanticsNode, depth: Int) {
            val texts = (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" })
            if (texts.isNotEmpty()) println("  ".repeat(depth.coerceAtMost(8)) + (if (node.config.getOrNull(SemanticsActions.OnClick) != null) "* " else "") + texts.joinToString(" "))
            node.children.forEach { walk(it, depth + 1) }
        }
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { walk(it, 0) }
    }
}
