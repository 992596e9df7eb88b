/*
 * Keeps at most one teaching session in memory, mirrors it to a file through TeachFiles and copies
 * it into a StateFlow together with the latest notice. Each public command first checks conditions
 * outside the lock (task center busy, accessibility present, chip visible). It then rewrites the
 * session under the lock, saves it and publishes it. Phase changes that stop or start watching
 * also update the chip and the recording notification. Drafting is the one step run on a
 * coroutine; it re-checks the session's id and phase before writing its result.
 */
package com.pelberio.mika.teach

import android.content.Context
import com.pelberio.mika.MikaApp
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.assembly.knownToolNames
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.memory.SensitiveFilter
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.skills.PersonalSkill
import com.pelberio.mika.core.teach.TeachDraft
import com.pelberio.mika.core.teach.TeachEdit
import com.pelberio.mika.core.teach.TeachObservation
import com.pelberio.mika.core.teach.TeachPhase
import com.pelberio.mika.core.teach.TeachPublish
import com.pelberio.mika.core.teach.TeachSession
import com.pelberio.mika.core.teach.TeachSkill
import com.pelberio.mika.core.teach.TeachTrace
import com.pelberio.mika.core.teach.TeachWatch
import com.pelberio.mika.core.teach.teachGoalAccepted
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.memory.MemoryOpen
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.task.TaskCenterState
import com.pelberio.mika.task.TaskService
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app-lifetime owner of the single teaching session.  The floating chip, the
 * main-app screen and the accessibility collector all call into here, and the
 * session state flows back out through [ui].  It owns the trace, its file, the chip
 * and the recording notice.
 *
 * The whole session is ONE model of truth ([TeachSession]): [ui] reads it, commands
 * set it, and the collector feeds observations through the pure [TeachTrace]
 * reducer.  Startup moves a persisted active trace to Interrupted instead of
 * collecting, and resume must show the stop surface again before collection starts.
 * Generating a draft is the one long step, and it always leaves the trace intact so
 * a failure is retryable.
 *
 * All read-modify-publish sequences run under [lock]: the a11y collector, the chip,
 * the UI and a coroutine can all reach here from different threads.  The lock is
 * held only around in-memory work (+ one small file write); the one long step, the
 * model call, runs outside it and writes its result back through the same lock.
 *
 * Teaching starts only with no task in flight, and [blocksTasks] tells whether the
 * current session keeps a task from starting.
 */
class TeachRuntime(
    private val app: Context,
    private val tasks: TaskCenterState,
) {
    /**
     * SupervisorJob keeps a failure in one child, such as a draft build, from cancelling the
     * accessibility watcher launched in init.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Any()
    /**
     * The persisted copy of the session lives under the app's private files directory.
     */
    private val files = TeachFiles(app.filesDir)

    /**
     * Holds the session, the last notice and the goal hint; every writer copies the current value
     * and replaces only the fields it owns.
     */
    private val _ui = MutableStateFlow(TeachUi())
    val ui: StateFlow<TeachUi> = _ui.asStateFlow()

    /** The live session, or null when nothing is being taught.  Mutate only under
     *  [lock]; publish a copy to [ui]. */
    private var session: TeachSession? = null

    /**
     * The floating stop chip.  Pause and resume toggle recording; Done ends it and
     * opens the review panel in the main app.
     */
    private val chip = TeachChip(
        onPause = { pause() },
        onResume = { resume() },
        onDone = {
            end()
            openReview()
        },
    )

    init {
        // Watch the accessibility service; losing it ends the watch.
        scope.launch {
            // Every null emission calls interrupt; with no session, that only hides the chip and
            // cancels the notification.
            ScreenAccessibility.instance.collect { a11y ->
                if (a11y == null) interrupt()
            }
        }
    }

    /**
     * Load a persisted trace after a process start.  An active session (Recording or
     * Paused) has no a11y handler waiting behind it, so its phase becomes
     * [TeachPhase.Interrupted] — it surfaces as needing attention rather than
     * silently resuming.  A Drafting crash returns to Reviewing so the trace, which
     * never left the file, can be generated again.
     */
    fun recover() {
        // With no saved file, memory stays empty and nothing is published.
        val saved = files.load() ?: return
        // For example, a saved Paused trace comes back as Interrupted, a Drafting one as
        // Reviewing, and Reviewing or Saved unchanged.
        val phase = when (saved.phase) {
            TeachPhase.Recording,
            TeachPhase.Paused -> TeachPhase.Interrupted
            TeachPhase.Drafting -> TeachPhase.Reviewing
            else -> saved.phase
        }
        modify {
            session = saved.copy(phase = phase)
            publishUnlocked()
            // The file is rewritten only when the phase was remapped; an unchanged load is already
            // on disk.
            if (phase != saved.phase) files.save(session!!)
        }
    }

    /** Whether the a11y collector should subscribe — saves the cost while idle. */
    fun wantsEvents(): Boolean = synchronized(lock) { session?.phase?.collects() == true }

    /** Whether the current session's phase keeps a user-initiated task from starting. */
    fun blocksTasks(): Boolean = synchronized(lock) { session?.phase?.blocksTasks() == true }

    fun offer(event: TeachObservation) {
        modify {
            val before = session ?: return
            // The reducer also receives this app's own package name.
            val after = TeachTrace.reduce(before, event, app.packageName)
            // The reducer returns the same instance when the event changes nothing; the identity
            // check then skips both the publish and the write.
            if (after === before) return   // the reducer changed nothing
            // The return above is non-local: modify is inline, so it leaves offer and releases the
            // lock.
            session = after
            // Only a change in steps, phase or truncation is worth a file write.
            val grewSteps =
                after.steps.size != before.steps.size ||
                    after.phase != before.phase ||
                    after.truncated != before.truncated
            publishUnlocked()
            // The chosen copy is saved while the lock is still held, so a discard or a newer save
            // cannot be overtaken by it.
            if (grewSteps) files.save(after)
        }
    }

    /** Hand the review panel a goal to prefill, if it is an acceptable goal.  Never
     *  [start] — starting requires a separate, explicit tap in the panel. */
    fun prefill(text: String?) {
        // A null, blank or rejected text clears any earlier hint instead of leaving it in place.
        val clean = text?.trim()?.takeIf { teachGoalAccepted(it) }
        _ui.value = _ui.value.copy(hint = clean)
    }

    /** Start watching for [goal], from the review panel. */
    fun start(goal: String): TeachNotice? {
        // Checks run in a fixed order, so an empty goal reports NeedGoal before secrecy, a busy
        // task center or a missing accessibility service is considered; these notices are returned
        // to the caller, not published.
        val clean = goal.trim()
        if (clean.isEmpty()) return TeachNotice.NeedGoal
        if (!teachGoalAccepted(clean)) return TeachNotice.SecretGoal
        if (busy) return TeachNotice.Busy
        // Observation is the accessibility service; without it there is nothing to
        // learn a workflow from.
        if (ScreenAccessibility.instance.value == null) return TeachNotice.NoAccessibility
        synchronized(lock) {
            val existing = session
            // A Saved or Idle session may be replaced by a new one; any other phase means a
            // session is still live.
            if (existing != null && existing.phase != TeachPhase.Saved && existing.phase != TeachPhase.Idle) {
                return null   // already teaching; the panel shows it
            }
        }
        // No stop surface, no recording.
        if (!chip.show(TeachPhase.Recording)) return TeachNotice.NoVisibleStop
        modify {
            // Replacing a Saved session drops it from memory, and the save below overwrites its
            // file.
            session = TeachSession(
                id = newId(),
                goal = clean,
                phase = TeachPhase.Recording,
                updatedAt = System.currentTimeMillis(),
            )
            files.save(session!!)
            publishUnlocked()
        }
        TeachNotifier.tryShow(app, TeachPhase.Recording)
        // Take the capsule off the screen while teaching.
        (app.applicationContext as? MikaApp)?.capsule?.yieldToTeaching()
        return null
    }

    /** Pause recording.  If the stop surface cannot show for the paused session, the
     *  watch is lost. */
    fun pause() {
        // Only a Recording session pauses; any other phase is left untouched.
        setPhase(TeachPhase.Paused, from = TeachPhase.Recording)
        // The phase is read again because setPhase may have done nothing; the chip is shown only
        // for a session that really paused.
        if (synchronized(lock) { session }?.phase == TeachPhase.Paused && !chip.show(TeachPhase.Paused)) {
            loseWatch()
        }
    }

    fun resume(): TeachNotice? {
        // Unlike start, resume publishes its refusal notices through fail as well as returning
        // them.
        if (busy) return fail(TeachNotice.Busy)
        // Going back to watching needs the same observer as starting to.
        if (ScreenAccessibility.instance.value == null) return fail(TeachNotice.NoAccessibility)
        val current = synchronized(lock) { session } ?: return TeachNotice.NeedGoal
        // A session already Recording, or in review or later, needs no resume and returns no
        // notice.
        if (current.phase != TeachPhase.Paused && current.phase != TeachPhase.Interrupted) return null
        // Collecting is allowed only once the stop surface is showing.
        if (!TeachWatch.allowsCollecting(chip.show(TeachPhase.Recording))) return fail(TeachNotice.NoVisibleStop)
        // The session can change between showing the surface and this write; if it is
        // no longer paused or interrupted, take the surface back down.
        modify {
            val now = session
            if (now == null || (now.phase != TeachPhase.Paused && now.phase != TeachPhase.Interrupted)) {
                chip.hide()
                return if (now == null) TeachNotice.NeedGoal else null
            }
            // Both Paused and Interrupted return straight to Recording on the same session,
            // keeping the steps already captured.
            session = now.copy(phase = TeachPhase.Recording, updatedAt = System.currentTimeMillis())
            files.save(session!!)
            publishUnlocked()
        }
        TeachNotifier.tryShow(app, TeachPhase.Recording)
        return null
    }

    /** End the watch and move an active session to review. */
    fun end() {
        // Close the surface under the user's thumb first.
        chip.hide()
        // Only Recording, Paused or Interrupted moves to Reviewing; a call in any other phase
        // leaves the session alone.
        modify {
            val current = session ?: return
            if (current.phase != TeachPhase.Recording && current.phase != TeachPhase.Paused &&
                current.phase != TeachPhase.Interrupted
            ) {
                return
            }
            session = current.copy(phase = TeachPhase.Reviewing, updatedAt = System.currentTimeMillis())
            files.save(session!!)
            publishUnlocked()
        }
        // The notification is cancelled even when the phase did not change.
        TeachNotifier.cancel(app)
    }

    /** Drop the trace without a draft. */
    fun discard() {
        chip.hide()
        // Works in any phase, including Drafting; a build still running then finds no session and
        // drops its result.
        val retiring = modify {
            // The draft id is read before the session is cleared, since it is needed after the
            // lock is released.
            val d = session?.draftId
            session = null
            files.delete()
            publishUnlocked()
            d
        }
        TeachNotifier.cancel(app)
        // A pending draft derived from this trace is rejected with it.
        retiring?.let { (app.applicationContext as? MikaApp)?.memory?.skills()?.reject(it) }
    }

    /**
     * Runs through edit, so a removal is ignored unless the session is Reviewing.
     */
    fun remove(stepId: Int) = edit { TeachTrace.remove(it, stepId) }

    fun annotate(stepId: Int, correction: String?, explanation: String?): TeachNotice? {
        // The annotation is checked against a snapshot taken outside the lock; only an accepted
        // edit is written back.
        val before = synchronized(lock) { session } ?: return null
        return when (val edit = TeachTrace.annotate(before, stepId, correction, explanation)) {
            is TeachEdit.Ok -> {
                modify {
                    session = edit.session
                    files.save(edit.session)
                    publishUnlocked()
                }
                null
            }
            TeachEdit.Secret -> fail(TeachNotice.SecretNote)
            // An unknown step id ends silently with no notice.
            TeachEdit.Missing -> null
        }
    }

    /**
     * Turn the confirmed trace into a pending skill.  The trace survives it: if
     * nothing pends OR the pend fails, the user is still in the review panel with
     * their steps intact and only a notice.  It is dropped only by an explicit
     * Discard or Forget.
     */
    fun generate() {
        val snapshot = modify {
            val current = session ?: return
            if (current.phase != TeachPhase.Reviewing) return
            // An empty trace stays in Reviewing; publishUnlocked returns Unit, so this publishes
            // NoSteps and leaves generate.
            if (current.steps.isEmpty()) return publishUnlocked(TeachNotice.NoSteps)
            // Drafting is only published, not written to the file, so the file keeps the Reviewing
            // copy while the model runs.
            session = current.copy(phase = TeachPhase.Drafting)
            publishUnlocked()
            // The snapshot is the Reviewing copy from before the phase change; every outcome below
            // rebuilds the session from it with an explicit phase.
            current
        }
        scope.launch {
            // The build, including the model call, runs on the IO dispatcher with the lock
            // released.
            val draft = withContext(Dispatchers.IO) { build(snapshot) }
            modify {
                // Finish only if the session it fired for is still the live one being
                // drafted — a discard/end mid-build must not have its phase or result
                // resurrected.
                val current = session
                // A discard, a forget or a new session started during the build changes id or
                // phase, so the result is dropped.
                if (current == null || current.id != snapshot.id || current.phase != TeachPhase.Drafting) return@launch
                if (draft == null) {
                    session = snapshot.copy(phase = TeachPhase.Reviewing)
                    publishUnlocked(TeachNotice.DraftFailed)
                    return@launch
                }
                // A store failure returns to review so the user can retry.
                val draftId = newId()
                // Any exception from the store, including the cast to MikaApp, counts as a failed
                // pend.
                val pended = runCatching {
                    TeachPublish.toPending((app.applicationContext as MikaApp).memory.skills(), draftId, draft)
                }.isSuccess
                if (!pended) {
                    session = snapshot.copy(phase = TeachPhase.Reviewing)
                    publishUnlocked(TeachNotice.DraftFailed)
                    return@launch
                }
                // Only a successful pend reaches Saved, and only then is the file rewritten, now
                // carrying the draft id that discard later rejects.
                session = snapshot.copy(
                    phase = TeachPhase.Saved,
                    draftId = draftId,
                    updatedAt = System.currentTimeMillis(),
                )
                files.save(session!!)
                publishUnlocked()
            }
        }
    }

    /** Retire the stored trace when the forgotten [skill] came from it. */
    fun forget(skill: PersonalSkill) {
        // Falls back to the file's id when nothing is in memory, for example after a restart that
        // left no session.
        val traceId = synchronized(lock) { session?.id ?: files.load()?.id } ?: return
        // A skill that did not come from this trace leaves both the session and the file alone.
        if (!TeachSkill.retiresTrace(skill, traceId)) return
        chip.hide()
        modify {
            // Memory and file are checked separately, since either may hold the trace without the
            // other.
            if (session?.id == traceId) {
                session = null
                publishUnlocked()
            }
            if (files.load()?.id == traceId) files.delete()
        }
    }

    private suspend fun build(snapshot: TeachSession): PersonalSkill? {
        val providers = ProviderStore.get(app)
        // Prefers the Light model and falls back to Main; a null result is still passed to the
        // draft step.
        val model = providers.modelFor(ModelRole.Light)
            ?: providers.modelFor(ModelRole.Main)
        val store = (app.applicationContext as MikaApp).memory.skills()
        val bundled = GuideCatalog.loadBundled()
        // A name is taken by a saved skill, a pending one or a bundled guide.
        val taken: (String) -> Boolean = { name ->
            store.get(name) != null ||
                store.pending().any { it.name == name } ||
                bundled.items.any { it.name == name }
        }
        // The name of RunBundledScript in the known tool index, so a step naming a
        // guide's own script keeps it.
        val scriptTool = knownTools().nameOf(Verb.RunBundledScript).orEmpty()
        // Steps may name only tools from the known tool index, plus the bundled scripts and the
        // script tool name resolved above.
        return TeachDraft.draft(
            session = snapshot,
            model = model,
            knownToolNames = knownToolNames(),
            scriptToolName = scriptTool,
            bundledScripts = bundled.runnableScripts(),
            nameTaken = taken,
            now = System.currentTimeMillis(),
        )
    }

    /** The accessibility service went away: end the watch. */
    private fun interrupt() = loseWatch()

    /**
     * Step off the recording: hide the chip and move an active session to the phase
     * losing control leaves it in.  It does not open the review panel.
     */
    private fun loseWatch() {
        // The chip is hidden even when there is no session to stop.
        chip.hide()
        val stopped = synchronized(lock) {
            val current = session ?: return@synchronized false
            // TeachWatch maps the current phase to the phase after losing control; if that is the
            // same phase, nothing is written or announced.
            val after = TeachWatch.afterControlLost(current.phase)
            if (after == current.phase) return@synchronized false
            session = current.copy(phase = after, updatedAt = System.currentTimeMillis())
            files.save(session!!)
            true
        }
        TeachNotifier.cancel(app)
        // A stop the user did not ask for is shown as a notice.
        if (stopped) modify { publishUnlocked(TeachNotice.WatchLost) }
    }

    /** What Memory should open for review: the pending draft this session produced, if any. */
    fun reviewRequest(): MemoryOpen = MemoryOpen(_ui.value.session?.draftId)

    /** Bring up the main app on the review panel. */
    private fun openReview() {
        // The extra tells the main app to open the review panel.
        val intent = TaskService.openAppIntent(app).putExtra("open_teach", true)
        // A failure to start the activity is swallowed; the session is already in review either
        // way.
        runCatching { app.startActivity(intent) }
    }

    private fun setPhase(to: TeachPhase, from: TeachPhase) {
        modify {
            val current = session ?: return
            if (current.phase != from) return
            session = current.copy(phase = to, updatedAt = System.currentTimeMillis())
            files.save(session!!)
            publishUnlocked()
        }
        // The notification is refreshed for the target phase even when the phase check above
        // rejected the change.
        TeachNotifier.tryShow(app, to)
    }

    /** A review edit, ignored unless the session is reviewing. */
    private fun edit(block: (TeachSession) -> TeachSession) = modify {
        val current = session ?: return
        if (current.phase != TeachPhase.Reviewing) return
        session = block(current)
        files.save(session!!)
        publishUnlocked()
    }

    /** True while the task center is busy or has runs — teaching and a task must
     *  never overlap. */
    private val busy: Boolean
        get() = tasks.busy.value || tasks.runs.value.isNotEmpty()

    /**
     * Publishes the same way as publishUnlocked; it holds no lock of its own.
     */
    private fun publish(notice: TeachNotice? = null) = publishUnlocked(notice)

    /** Reads the live session and writes it with [notice] to [ui]. */
    private fun publishUnlocked(notice: TeachNotice? = null) {
        // Each publish replaces the notice, so a publish without one clears whatever notice was
        // showing.
        _ui.value = _ui.value.copy(session = session, notice = notice)
    }

    /** [block] runs under [lock].  Never call anything that can block (the model)
     *  inside [block]. */
    private inline fun <T> modify(block: () -> T): T = synchronized(lock) { block() }

    /** Show [notice] without touching the session, and return it. */
    private fun fail(notice: TeachNotice): TeachNotice {
        // Only the notice field changes; the session and hint stay as they were.
        _ui.value = _ui.value.copy(notice = notice)
        return notice
    }

    /**
     * A random UUID with its dashes removed, leaving 32 hex characters, used for both session and
     * draft ids. The session id stands in the drafted skill, so an id whose digits SensitiveFilter
     * reads as a card or identity number is drawn again rather than failing every draft.
     */
    private fun newId(): String =
        generateSequence { UUID.randomUUID().toString().replace("-", "") }.first { SensitiveFilter.hit(it) == null }

}
