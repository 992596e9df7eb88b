/*
 * Captures the current screen as a PNG so the model can view it, save it under the workspace, or
 * both. execute first checks that the request fits the config: viewing needs visionEnabled, and
 * saving needs the saveScreenshot hook. It then refuses protected screens, captures, checks
 * protection again before writing, and saves. Every capture is remembered as a Recall under a
 * fresh shot id. Vision controls whether the bytes and id are attached to the result, and a
 * successful save grants ShareFile.
 */
package com.pelberio.mika.core.uistate.tools

import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.HINT_DISPLAY_CAPTURE
import com.pelberio.mika.core.tool.HINT_PROTECTED
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.getLastSnapshot
import com.pelberio.mika.core.uistate.getScreen
import com.pelberio.mika.core.uistate.screenText
import com.pelberio.mika.core.visual.Recall
import com.pelberio.mika.core.workspace.SandboxError
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Screenshot(f: ScreenFamily) : ScreenTool(f, "screenshot") {
    override val verb: Verb = Verb.Screenshot
    override val label = "截图"
    override val risk get() = Risk.Read

    override val def: ToolDef by lazy {
        ToolDef(name, describe(), mapOf("savePath" to str("Optional new PNG path under /workspace. Save the screenshot there, then use share_file to give it to the user.")))
    }
    /**
     * Offered when at least one outcome is possible, which matches the two early failures in
     * execute.
     */
    override fun usable(ctx: ToolContext) =
        ctx.config.visionEnabled || ctx.config.saveScreenshot != null
    /**
     * Any savePath key, even an empty one, marks the call as writing.
     */
    override fun readOnly(args: JsonObject) = !args.containsKey("savePath")

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val savePath = a.str("savePath", max = 4096)
        // With vision off, a call without savePath fails here, and a call with savePath continues
        // as save-only.
        if (savePath == null && !ctx.config.visionEnabled) {
            return fail("save_path_required", "This model cannot view images. Set savePath to a new .png path under /workspace to capture a screenshot for the user.")
        }
        if (savePath != null && ctx.config.saveScreenshot == null) {
            return fail("screenshot_save_unavailable", "Saving screenshots is not available for this task.")
        }
        val screen = getScreen(ctx)
        if (screen.isProtected()) {
            // Marked recoverable with an extra protected flag, so the caller can retry after the
            // screen changes.
            return ToolExecution(buildJsonObject {
                put("ok", false)
                put("error", "protected_content")
                put("protected", true)
                put("message", HINT_PROTECTED)
                put("recoverable", true)
            })
        }
        // Only a display_capture_unavailable error passes through, with its own hint and
        // recoverable false. Any other error, or none, becomes the generic screenshot_unavailable.
        val png = screen.screenshotPng()
            ?: return screen.peek().captureError?.let { if (it == "display_capture_unavailable") fail(it, HINT_DISPLAY_CAPTURE, false) else fail("screenshot_unavailable", Feedback.get("screenshot_unavailable")) }
            ?: fail("screenshot_unavailable", Feedback.get("screenshot_unavailable"))
        // Check again before the capture is written to the workspace.
        if (savePath != null && screen.isProtected()) return fail("protected_content", HINT_PROTECTED)
        val saveScreenshot = ctx.config.saveScreenshot
        val saved = savePath?.let {
            // saveScreenshot is non-null here because of the earlier check. Only SandboxError
            // becomes a failure result; other exceptions propagate.
            try { saveScreenshot!!.invoke(it, png) } catch (e: SandboxError) { return fail(e.code, e.message ?: e.code, e.recoverable) }
        }
        val snap = getLastSnapshot(ctx)
        val shotId = ctx.shots.next()
        // Stored even on save-only calls. The text is empty when there is no snapshot.
        ctx.shots.remember(Recall(shotId, ctx.currentStep, snap?.packageName, png, snap?.let { screenText(it) }.orEmpty()))
        val obj = okObj {
            // Dimensions come from the last snapshot and are left out when there is none.
            snap?.let { s -> put("width", s.width); put("height", s.height) }
            put("screenshotId", shotId)
            saved?.let {
                put("path", it)
                put("size", png.size)
                put("hint", "Use share_file with this path to deliver the screenshot to the user.")
            }
        }
        // Image bytes and the shot id are attached only with vision, and ShareFile is granted only
        // after a save.
        return ToolExecution(
            obj,
            image = if (ctx.config.visionEnabled) png else null,
            imageIds = if (ctx.config.visionEnabled) listOf(shotId) else emptyList(),
            followUpTools = if (saved == null) emptyList() else listOf(Verb.ShareFile),
        )
    }
}
