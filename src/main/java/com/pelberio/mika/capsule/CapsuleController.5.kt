/*
 * Drives the floating capsule and its chat card. It loads the idle chat and a chat's past turns
 * from ConversationStore on the IO dispatcher, merges them with live runs into a thread, and
 * pushes results out through setThread, setAlpha and setPreview. Each coroutine (thread load,
 * fade, keyboard watch, preview, tick) lives in one field and is cancelled before being replaced,
 * so only the latest of each runs. updateThread sets threadOf, loadPast later fills past and
 * pastTitle, and rebuildThread produces a thread only once both are set.
 */
package com.pelberio.mika.capsule

import android.content.Context
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.task.TaskCenterState
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.ui.ScreenCopy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

class CapsuleController(
    internal val context: Context,
    private val tasks: TaskCenterState,
    private val scope: CoroutineScope,
    internal val model: CapsuleModel,
) {
    /**
     * Service whose overlays give the dock's screen area; area returns null while this is null.
     */
    private var windowOn: ScreenAccessibility? = null
    /**
     * Keyboard top used for the capsule; watchIme sets it only while the view is the bar,
     * otherwise null.
     */
    internal var imeTop: Int? = null
    internal var cardImeTop: Int? = null
    private var imeJob: Job? = null
    private var fadeJob: Job? = null
    internal var expanded = false

    /**
     * Time in ms of the last wake; fade measures idle time from it.
     */
    private var lastActive = 0L
    /**
     * fade reads its opacity, falling back to CapsuleIdleOpacity.DEFAULT while null.
     */
    private var last: Snapshot? = null

    // Which chat the thread is for.
    internal var threadOf: String? = null

    /** Past turns of that chat, loaded off the main thread. */
    private var past: List<PastTurn>? = null
    internal var pastTitle: String? = null
    /**
     * The (run key, active) pairs last loaded for the thread; a different list makes updateThread
     * reload past turns.
     */
    private var threadMark: Any? = null
    /**
     * Count of past turns shown and resolved for places; starts at 10, grows by 10 per
     * loadEarlier, and resets to 10 on a chat change.
     */
    private var shownTurns = 10

    /**
     * Run id to places cache, so loadPast only reads the run store for runs not seen before.
     */
    private val placesOf = HashMap<String, List<String>>()
    private var threadJob: Job? = null
    private var previewJob: Job? = null
    private var previewKey: String? = null
    private var tick: Job? = null

    /**
     * Any failure while reading the store yields a card with no chat. A chat's title falls back to
     * its first turn's user text, or null when neither exists.
     */
    internal suspend fun loadIdle(): CardView.Chat = withContext(Dispatchers.IO) {
        runCatching {
            val store = ConversationStore.shared(context)
            val recent = store.list().firstOrNull()?.let {
                CardView.Chat(it.id, title = it.title?.let(ScreenCopy::plain))
            }
            CapsuleIdle.chat(store.currentChat(), recent) { id ->
                ScreenCopy.plain(
                    store.title(id) ?: store.turns(id).firstOrNull()?.userText
                    ?: return@chat null,
                )
            }
        }.getOrElse { CardView.Chat(null) }
    }

    /** The thread for the card's chat: its past turns plus a live tail of its runs. */
    private fun updateThread(chat: CardView.Chat?, runs: List<CapsuleRun>) {
        val id = chat?.target
        // A chat without a target gets an empty thread, while no chat at all clears it; either way
        // all thread state resets.
        if (id == null) {
            threadJob?.cancel()
            threadOf = null
            past = null
            threadMark = null
            shownTurns = 10
            setThread(chat?.let { ChatThread(emptyList()) })
            return
        }

        // Reload past turns only when this chat's runs or their activity change.
        val mark = runs.filter { it.conversationId == id }
            .map { it.key to TaskService.isActive(it.state) }
        // Clearing past and the shown thread keeps the previous chat's turns from showing under
        // the new one.
        if (id != threadOf) {
            threadOf = id
            past = null
            shownTurns = 10
            setThread(null)
        }
        if (mark != threadMark) {
            threadMark = mark
            loadPast(id)
        }
        rebuildThread()
    }

    internal fun rebuildThread() {
        val id = threadOf ?: return
        // Nothing is built until loadPast has delivered turns.
        val turns = past ?: return
        val thread = CapsuleThreads.build(
            past = turns,
            panels = shownTurns,
            live = CapsuleThreads.liveTail(model.cardRuns(), id, turns.mapNotNull { it.turn.runId }.toSet()),
            summarizing = tasks.summarizing.value,
            places = { CapsuleThreads.places(it.run.exchange?.activities.orEmpty(), ::appLabel) },
        )
        // A stored chat title replaces the one the builder chose.
        setThread(pastTitle?.let { thread.copy(title = it) } ?: thread)
    }

    internal fun loadPast(id: String) {
        threadJob?.cancel()
        // Copies taken on the calling thread, so the IO block never reads fields that may change
        // meanwhile.
        val knownPlaces = HashMap(placesOf)
        val panels = shownTurns
        threadJob = scope.launch {
            val (fresh, resolved) = withContext(Dispatchers.IO) {
                val turns = ConversationStore.shared(context).turns(id)
                val found = HashMap<String, List<String>>()
                // Places are resolved only for the turns that will be shown.
                for (turn in turns.takeLast(panels)) {
                    val runId = turn.runId ?: continue
                    if (runId !in knownPlaces) found[runId] = placesIn(runId)
                }
                turns to found
            }
            val title = withContext(Dispatchers.IO) { ConversationStore.shared(context).title(id) }
            placesOf.putAll(resolved)
            // Places are cached even when the chat changed meanwhile, but the turns are dropped if
            // a newer chat took over.
            if (threadOf != id) return@launch
            pastTitle = title
            past = fresh.map { turn -> PastTurn(turn, turn.runId?.let { placesOf[it] } ?: emptyList()) }
            rebuildThread()
        }
    }

    /** Shows ten more past turns. */
    internal fun loadEarlier() {
        // Does nothing when every past turn already fits, for example 8 turns with 10 shown.
        if (threadOf == null || (past?.size ?: 0) <= shownTurns) return
        shownTurns += 10
        loadPast(threadOf!!)
    }

    /** A run's activities folded to readable places; empty if they can't be read. */
    internal fun placesIn(runId: String): List<String> = runCatching {
        // Only Activity events count; any failure reading the run store gives an empty list.
        CapsuleThreads.places(getRunStore().events(runId).filterIsInstance<RunEvent.Activity>()) {
            ConfirmationNotifier.appLabel(context, it)
        }
    }.getOrDefault(emptyList())

    private fun watchIme(service: ScreenAccessibility) {
        imeJob?.cancel()
        imeJob = scope.launch {
            service.inputFocus()
                .map { it?.top }
                .distinctUntilChanged()
                .collect { top ->
                    // The card always moves above the keyboard; the capsule only as the bar.
                    imeTop = if (isBar()) top else null
                    cardImeTop = top
                }
        }
    }

    private fun schedule(at: Long?) {
        tick?.cancel()
        tick = at?.let { t ->
            scope.launch {
                // A time already past gives a delay of zero or less, which returns at once; a null
                // time only cancels.
                delay(t - System.currentTimeMillis())
                updateLayout()
            }
        }
    }

    private fun wake() {
        lastActive = System.currentTimeMillis()
        fade()
    }

    /** Dims an idle capsule. Any action [wake]s it. */
    internal fun fade() {
        fadeJob?.cancel()
        val view = getView() ?: return

        // Example: after 1200 ms idle the alpha is set now and fade runs again in 1800 ms; from
        // 3000 ms idle on it stops rescheduling.
        val idle = System.currentTimeMillis() - lastActive
        val target = if (expanded) {
            1f
        } else {
            CapsuleFade.alpha(
                view.kind,
                view.needCount,
                view.pill,
                idle,
                (last?.opacity ?: CapsuleIdleOpacity.DEFAULT).alpha,
            )
        }
        setAlpha(target)
        if (expanded || idle >= 3_000) return
        fadeJob = scope.launch {
            delay(3_000 - idle)
            fade()
        }
    }

    /** Follows the live preview of the run with [key]; null or an unknown run shows none. */
    private fun watchPreview(key: String?) {
        // The same key leaves the running watch untouched.
        if (key == previewKey) return
        previewKey = key
        previewJob?.cancel()
        previewJob = null
        setPreview(null)
        setZoomed(false)
        // The preview and zoom are already cleared above, so a null key or unknown run leaves the
        // dock empty.
        val run = key?.let(::runFor) ?: return
        previewJob = scope.launch {
            RunPreviews.flow(run, getRunStore(), getKeeper(), scope)
                // Frame work runs off the main thread.
                .flowOn(Dispatchers.Default)
                .collect { setPreview(it) }
        }
    }

    /** Shows the keeper's frames in the dock for kept snapshot [id]. */
    private fun watchKept(id: Long) {
        // Kept snapshots share previewKey with run keys, so switching between the two restarts the
        // watch.
        val key = "kept:$id"
        if (key == previewKey) return
        previewKey = key
        previewJob?.cancel()
        setPreview(null)
        setZoomed(false)
        previewJob = scope.launch {
            getKeeper().frames()
                .filterNotNull()
                // Drops frames that look the same as the last one.
                .previewFrames { a, b -> sameFrame(a, b) }
                // Frame work runs off the main thread.
                .flowOn(Dispatchers.Default)
                .collect { setPreview(it) }
        }
    }

    /** The dock's layout area on screen, lifted above [at] when [ime]. */
    private fun area(
        ime: Boolean = true,
        at: Int? = imeTop,
    ): DockArea? = windowOn?.overlays()?.area()?.let {
        val room = room()
        // The same shadow room is passed to both the area and the keyboard lift.
        val area = DockArea.of(it, dp(12), dp(8), room)
        if (ime) area.above(at, dp(8), room) else area
    }

    /** [area] for the chat card, above the card's own keyboard top. */
    private fun cardArea(): DockArea? = area(at = cardImeTop)

    private fun room() = dp(capsuleShadowRoom.toInt())

    /**
     * The capsule counts as the bar only when its view kind is HandedOver; with no view it is not.
     */
    private fun isBar(): Boolean = getView()?.kind == CapsuleKind.HandedOver

    private companion object
}
