/*
 * The screen state one run's tools share, kept in the ToolContext: the screen the tools last
 * worked, the last snapshot read from it and the optional ref stabilizer that maps the refs the
 * model saw onto the port's current ones. The helpers below read it from the tools' side: the last
 * snapshot (or a fresh one), a tool family's screen, screen points on the 0-999 scale, and turning
 * a port's ActionResult or a ref lookup into the tool's reply.
 */
package com.pelberio.mika.core.uistate

import com.pelberio.mika.core.capability.CapabilityKey
import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.tool.FAILURE_MESSAGES
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.refExpired
import com.pelberio.mika.core.uistate.tools.ScreenTool
import kotlinx.serialization.json.put

class ScreenSession {
    /** The screen a tool worked last; lastOrSnapshot reads a fresh snapshot from it. */
    @Volatile
    var screen: ScreenPort? = null

    /** The snapshot read last, from whichever screen. */
    @Volatile
    var last: UiSnapshot? = null

    /** Maps model refs to port refs when refs are kept stable across snapshots; null passes them through. */
    @Volatile
    var stabilizer: RefStabilizer? = null

    /** Reads [port] now and remembers the snapshot as the last one. */
    suspend fun snapshot(port: ScreenPort): UiSnapshot =
        port.snapshot().also {
            screen = port
            last = it
        }
}

private val SESSION = CapabilityKey<ScreenSession>("screen_session")

/** This run's screen session, made on first use. */
val ToolContext.session: ScreenSession
    get() = synchronized(this) { get(SESSION) ?: ScreenSession().also { set(SESSION, it) } }

/** The last snapshot of this run, or null when none was read yet. */
val ToolContext.lastSnapshot: UiSnapshot? get() = session.last

// Named apart on the JVM from the lastSnapshot getter, which compiles to the same signature.
@JvmName("lastSnapshotOf")
fun getLastSnapshot(ctx: ToolContext): UiSnapshot? = ctx.lastSnapshot

/** The last snapshot, or a fresh one from the screen worked last when there is none yet. */
suspend fun ToolContext.lastOrSnapshot(): UiSnapshot {
    val s = session
    return s.last ?: s.snapshot(checkNotNull(s.screen) { "no screen has been used in this run" })
}

/**
 * The screen of this tool's family, which becomes the session's current screen. The tool is
 * offered only while its family's capability has put the screen in the context.
 */
fun ScreenTool.getScreen(ctx: ToolContext): ScreenPort =
    checkNotNull(ctx.get(family.key)) { "no ${family.prefix} screen in this run" }
        .also { ctx.session.screen = it }

/** A 0-999 coordinate as a pixel on an axis [size] pixels long, at the middle of its step. */
fun Int.toPx(size: Int): Int = ((this + 0.5) * size / 1000).toInt()

/** The tool reply for a port's [result]: ok with the port's hint, or the failure by its code. */
fun ToolContext.action(result: ActionResult): ToolExecution = when (result) {
    is ActionResult.Done -> ToolExecution(okObj { result.hint?.let { put("hint", it) } }, changed = true)
    is ActionResult.Failed -> failure(result.reason)
}

/**
 * Runs [act] with the port's ref for the model's [ref], taken through the session's stabilizer
 * against the latest snapshot; a stale ref gives ref_expired and [act] never runs.
 */
suspend fun withPortRef(
    ctx: ToolContext,
    ref: String,
    act: suspend (String) -> ToolExecution,
): ToolExecution {
    val st = ctx.session.stabilizer ?: return act(ref)
    return when (val r = st.resolve(ref, null)) {
        is Resolved.Current -> act(r.portRef)
        is Resolved.Stale -> Feedback["ref_expired"].refExpired(r.cause.wire)
    }
}

/** A failure reply for [code], worded from the failure texts when there is one. */
internal fun failure(code: String): ToolExecution = fail(code, FAILURE_MESSAGES[code] ?: code)
