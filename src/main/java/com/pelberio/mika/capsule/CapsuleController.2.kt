/*
 * Drives a floating capsule overlay from live task runs, capsule settings, app visibility, screen
 * lock and the accessibility service. start() merges these sources into one Snapshot stream that
 * render() consumes, and other sources either bump ticks or call refresh. runs() turns each
 * TaskRun's state and activities into a CapsuleRun, and exchange() keeps a per-run Exchange in a
 * map so that each reduction builds on the previous one. render() asks the model for a view, then
 * reuses or opens overlay windows, builds the expanded card and decides whether the capsule wakes
 * or fades.
 */
package com.pelberio.mika.capsule

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.snapshotFlow
import com.pelberio.mika.MikaApp
import com.pelberio.mika.cap.phone.a11y.OverlayWindow
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.task.DeviceStateWatcher
import com.pelberio.mika.task.TaskCenterState
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.ui.ChatViewModel
import com.pelberio.mika.ui.Exchange
import com.pelberio.mika.ui.ExchangeStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

class CapsuleController(
    internal val context: Context,
    private val tasks: TaskCenterState,
    private val foreground: AppForeground,
    private val scope: CoroutineScope,
    internal val model: CapsuleModel,
    internal val flags: FeatureFlags,
    internal val talk: CapsuleTalk,
) {
    /**
     * Keyboard top measured for the card; null means not measured, and every configuration change
     * clears it.
     */
    internal var cardImeTop: Int? = null
    private var cardWindow: OverlayWindow? = null
    internal var expanded = false
    /**
     * While this instance is still the current service, render() reports accessibility as
     * unavailable to the model.
     */
    private var failedOn: ScreenAccessibility? = null
    internal var follow: String? = null
    internal var idle: CardView.Chat? = null
    /**
     * Most recent snapshot handed to render().
     */
    private var last: Snapshot? = null
    /**
     * Last capsule appearance, compared in render() to choose between waking and fading; typed Any
     * so a List can be stored.
     */
    private var look: Any? = null
    private var panelWindow: OverlayWindow? = null
    private var window: OverlayWindow? = null
    /**
     * Service the current windows belong to; a different instance in a later snapshot drops them.
     */
    private var windowOn: ScreenAccessibility? = null
    /**
     * Exchanges keyed by run key, kept across emissions so each reduction starts from the previous
     * result.
     */
    internal val exchanges = HashMap<String, Exchange>()
    /**
     * Only its changes matter: bumping it re-emits the latest snapshot through the combine in
     * start().
     */
    internal val ticks = MutableStateFlow(0)
    private val _showing = MutableStateFlow(false)

    private companion object

    /// Starts the collectors that drive the capsule.
    fun start() {
        val screen = DeviceStateWatcher(context) { -1 }
        // Quit changes are combined in only to re-emit the current mode; their value is discarded.
        val mode = combine(
            flags.capsuleModeChanges(),
            flags.quitChanges(),
        ) { m, _ -> m }
        // Every run, setting, visibility, lock, service, tick or kept-page change renders a fresh snapshot.
        scope.launch {
            // The inner combine builds the snapshot with kept = null, and the outer one fills kept
            // from keeper.page, so a page change alone also re-renders. Nothing renders until
            // every source has emitted at least once.
            combine(
                combine(
                    runs(),
                    combine(
                        mode,
                        flags.capsuleIdleOpacityChanges(),
                        flags.capsuleCardScaleChanges(),
                    ) { m, opacity, scale -> Triple(m, opacity, scale) },
                    foreground.visible,
                    screen.locked,
                    ScreenAccessibility.instance,
                ) { runs, (m, opacity, scale), visible, locked, service ->
                    Snapshot(
                        runs = runs,
                        mode = m,
                        idleOpacity = opacity,
                        cardScale = scale,
                        mikaInForeground = visible,
                        locked = locked,
                        service = service,
                        kept = null,
                    )
                },
                ticks,
                keeper.page,
            ) { live, _, page -> live.copy(kept = page) }.collect(::render)
        }
        scope.launch {
            // snapshotFlow reads talk.active as Compose state; each change, including the first
            // read, bumps ticks to force a render.
            snapshotFlow { talk.active }.collect { ticks.value++ }
        }
        scope.launch {
            (context.applicationContext as MikaApp)
                .followUpQueue.changes
                .collect { refresh() }
        }
        scope.launch { tasks.summarizing.collect { refresh() } }
        // Drop everything the capsule tracks for a deleted conversation.
        scope.launch {
            ConversationStore.shared(context).deletions.collect { key -> forget(key) }
        }
        scope.launch {
            val store = ConversationStore.shared(context)
            store.changes.collect { refresh() }
        }
        // A configuration change invalidates the taps, the measured keyboard top and the placement.
        context.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                resetTaps()
                cardImeTop = null
                place()
                // Placement is also repeated from the scope after this callback has returned.
                scope.launch {
                    place()
                }
            }
            @Deprecated("Deprecated in Java")
            override fun onLowMemory() {}
        })
    }

    /**
     * Clears any quit confirmation and hides at once, without waiting for the next snapshot.
     */
    fun stopNow() {
        setQuitConfirm(false)
        hide()
    }

    /**
     * Clears any quit confirmation and asks for a fresh render.
     */
    fun resume() {
        setQuitConfirm(false)
        refresh()
    }

    /// The task runs mapped to capsule runs, rebuilt whenever the run list changes.
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun runs(): Flow<List<CapsuleRun>> {
        // previous is shared by every inner flow of this call, so each CapsuleRun.from sees the
        // last list built; an empty run list resets it.
        var previous = emptyList<CapsuleRun>()
        return tasks.runs.flatMapLatest { list ->
            if (list.isEmpty()) return@flatMapLatest flowOf(emptyList<CapsuleRun>().also { previous = it })
            // combine over the list emits only after every run's state and activities have
            // emitted. For example, with three runs nothing is built until all three have values.
            combine(list.map { r ->
                combine(r.state, r.activities) { s, acts ->
                    CapsuleRun.from(r, s, exchange(r, s, acts), previous)
                }
            }) { built -> built.toList().also { previous = it } }
        }
    }

    /// Folds the run's latest state and activities into its remembered exchange.
    internal fun exchange(r: TaskRun, s: TaskState, acts: List<RunEvent.Activity>): Exchange {
        // A key seen for the first time starts from the run's goal with no activities and Working
        // status.
        val before = exchanges[r.key] ?: Exchange(r.goal, emptyList(), ExchangeStatus.Working, true)
        // Activities are replaced wholesale by acts before reducing. The lookup reads the live
        // map, so reduce can consult other runs' exchanges.
        val it = ChatViewModel.reduce(
            before.copy(activities = acts),
            s,
            { key -> exchanges[key] },
            toolLabels::label,
        )
        exchanges[r.key] = it
        return it
    }

    private fun render(s: Snapshot) {
        last = s
        val service = s.service
        // A different accessibility service means the old windows are gone.
        if (windowOn != null && windowOn !== service) {
            talk.abort()
            window = null
            cardWindow = null
            panelWindow = null
            windowOn = null
        }
        // Accessibility counts as usable only when a service exists and is not failedOn.
        val inputs = CapsuleInputs(
            s.runs, s.mode, s.mikaInForeground, !s.locked,
            service != null && service !== failedOn, expanded, s.kept,
        )
        // Any view other than Shown falls through to hide(), but nextChangeAt is scheduled either
        // way.
        val shown = model.update(inputs, System.currentTimeMillis()) as? CapsuleView.Shown
        schedule(model.nextChangeAt)
        if (shown != null && service != null) {
            if (shown.kind == CapsuleKind.HandedOver) {
                resetCard()
            }
            setView(shown)
            // A card exists only while expanded; if expanded but no card can be built, the card
            // state is reset.
            card = if (expanded) CapsuleCards.of(model.cardRuns(), follow, idle, s.kept) else null
            if (expanded && card == null) {
                resetCard()
            }
            updateThread(card as? CardView.Chat, s.runs)
            // An open input is closed once the current card offers none.
            if (inputUi.open && card?.let { CapsuleCards.input(it) } == null) {
                closeInput()
            }
            val detail = card as? CardView.Detail
            val keptCard = card as? CardView.Kept
            if (keptCard != null) {
                watchKept(keptCard.page.id)
            } else {
                // A preview is watched only for a detail card whose content shows the screen;
                // otherwise null is passed.
                watchPreview(detail?.takeIf { CapsuleCards.showsScreen(it.content) }?.run?.run?.key)
            }
            // Existing windows are reused; if opening fails, the view and card are cleared and
            // showing turns false.
            val w = window ?: openWindows(service)
            if (w == null) {
                setView(null)
                card = null
                _showing.value = false
                return
            }
            applyDrag()
            place()
            // Only a change in what the capsule looks like wakes it; otherwise it keeps fading.
            val nowLook = listOf(shown.kind, shown.pill, shown.count, shown.needCount)
            // For example, count going from 2 to 3 changes the list, which resets taps and wakes
            // the capsule; an equal list only continues the fade.
            if (nowLook != look) {
                look = nowLook
                resetTaps()
                wake()
            } else {
                fade()
            }
            _showing.value = true
            return
        }
        // Reached when there is no Shown view or no service.
        hide()
    }
}
