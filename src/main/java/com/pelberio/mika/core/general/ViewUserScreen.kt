/*
 * Lets the agent read a screen the user shared. The tool is offered only when a screen source is
 * configured and the run's goal or earlier turns carry a screen, and execute then looks the screen
 * up by id through that source. A blocked screen returns only its id, app, time and a fixed reply.
 * Otherwise the positioned text comes back wrapped as untrusted, and either the image is attached
 * when the main model has vision or a separate vision model answers the question from the image.
 * Source and vision failures become null so the reply falls back to a note, while cancellation is
 * rethrown. The same text feeds one untrusted Read observation, tagged with the app's package when
 * it is known.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.observation.Place
import com.pelberio.mika.core.observation.Trust
import com.pelberio.mika.core.observation.Untrusted
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Concurrency
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.userscreen.UserScreen
import com.pelberio.mika.core.userscreen.UserScreenMessage
import com.pelberio.mika.core.userscreen.UserScreenPrompt

import java.time.ZoneId
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.put

/**
 * **view_user_screen** — reads a screen the user shared.
 *
 * Available only when user screens are configured and the goal or an earlier turn carries a shared
 * screen. If screen reading is blocked, the tool answers with a fixed message instead of the text;
 * otherwise it returns the screen text, attaches the image when vision is enabled, and otherwise
 * asks the vision model the given question.
 */
object ViewUserScreen : AgentTool {
    override val verb = Verb.ViewUserScreen
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe

    override val def = ToolDef(
        "view_user_screen",
        Prompts.tool("view_user_screen"),
        mapOf(
            "id" to str("The screen's id, as given with the screen (Screen id) or in the earlier turns."),
            "question" to str(
                "What you want to know about it, 1-300 characters. Needed when you cannot see images: the vision model answers it from the screenshot.",
            ),
        ),
        listOf("id"),
    )

    /** The vision instruction, loaded lazily. */
    private val role: String by lazy { Prompts.role("user_screen") }

    /**
     * Returns false when userScreens or runSpec is missing, and execute dereferences userScreens
     * with !!, so it depends on this check having passed.
     */
    override fun available(ctx: ToolContext): Boolean {
        if (ctx.config.userScreens == null) return false
        val spec = ctx.config.runSpec ?: return false
        // A shared screen in the goal or in any earlier user text or steer.
        return UserScreenMessage.has(spec.goal) ||
            spec.priorTurns.any { t -> UserScreenMessage.has(t.userText) || t.steers.any(UserScreenMessage::has) }
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // The id is listed as required in def, so a value is expected here; whitespace is trimmed
        // before the lookup.
        val id = a.str("id", max = 64)!!.trim()
        val question = a.str("question", max = 300)?.trim()
        val source = ctx.config.userScreens!!
        // A lookup that throws and one that returns null both end in screen_not_found.
        val screen = read { source.screen(id) }
            ?: return fail("screen_not_found", Feedback["user_screen_not_found"])
        // The system default zone formats takenAt for both the blocked reply and the normal reply.
        val zone = ZoneId.systemDefault()
        // A blocked screen never reaches the image fetch, the vision call or the screen text, and
        // it adds no observation.
        if (screen.blocked) {
            return ToolExecution(
                okObj {
                    put("id", id)
                    put("app", screen.app)
                    put("time", UserScreenPrompt.time(screen.takenAt, zone))
                    put("blocked", true)
                    put("message", Feedback["user_screen.blocked_reply"])
                }
            )
        }
        val image = read { source.image(id) }
        // When the main model can see images, the image is attached and the vision model is
        // skipped, even if a question was given.
        val imageAttached = ctx.config.visionEnabled && image != null
        val vision = ctx.config.vision
        // The vision model is asked only when the image is not attached, a question, an image and
        // a vision model are all present; for example, visionEnabled false, an image, a question
        // and vision set leads to ask, and dropping any one of these leaves seen null.
        val seen = if (imageAttached || question == null || image == null || vision == null) {
            null
        } else {
            try {
                vision.ask(role, question, listOf(image))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        }
        val text = textOf(screen) // screen text is untrusted
        // The Observation text carries the screen text and, when the model looked, what it read.
        val obs = Observation(
            kind = ObsKind.Read,
            text = listOfNotNull(text, seen).joinToString("\n"),
            place = screen.packageName?.let { Place.app(it) },
            trust = Trust.Untrusted,
        )
        return ToolExecution(
            content = okObj {
                put("id", id)
                put("app", screen.app)
                screen.packageName?.let { put("package", it) }
                put("time", UserScreenPrompt.time(screen.takenAt, zone))
                put("text", Untrusted.wrap(text))
                if (imageAttached) put("imageAttached", true)
                if (seen != null) put("seen", Untrusted.wrap(seen)) // vision's words also derive from the screen
                // The first matching case wins: with an image and vision but no question the note
                // is user_screen_ask, and a missing image always gives user_screen_no_image.
                if (!imageAttached && seen == null) {
                    put(
                        "note",
                        when {
                            image == null -> Feedback["user_screen_no_image"]
                            vision == null -> Feedback["user_screen_text_only"]
                            question == null -> Feedback["user_screen_ask"]
                            else -> Feedback["user_screen_vision_failed"]
                        }
                    )
                }
            },
            images = if (imageAttached) listOf(image!!) else emptyList(),
            observations = listOf(obs),
        )
    }

    /** The screen text, one positioned line per line. */
    fun textOf(screen: UserScreen): String =
        screen.lines.joinToString("\n") { "(${it.x},${it.y}) ${it.text}" }

    /** Runs [block], absorbing non-cancellation failures as null; cancellation still cancels. */
    private inline fun <T> read(block: () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        // Rethrown before the general catch, because CancellationException is itself an Exception
        // and would otherwise be swallowed as null.
        throw e
    } catch (e: Exception) {
        null
    }
}
