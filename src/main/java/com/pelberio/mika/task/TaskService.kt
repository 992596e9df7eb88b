/*
 * Runs agent tasks as an Android foreground service. Intents built by the companion helpers arrive
 * at onStartCommand, which sends new work through begin and startNew and hands every other action
 * to the addressed TaskRun. TaskCenter (center) owns the set of runs, the start queue and the
 * follow-up items; startNew asks it to start or queue a run, launch executes a started run on the
 * service scope, and onRunEnded records the outcome, promotes queued runs and decides whether the
 * service stays up. Each run's slot gives it its own block of notification ids and PendingIntent
 * request codes, and posts and cancels that must not interleave are taken under notifyLock. The
 * service stops itself once no run exists, nothing is busy and no kept page is open.
 */
package com.pelberio.mika.task

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.cap.web.PageKeeper
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.ConversationTitler
import com.pelberio.mika.chat.SharedFile
import com.pelberio.mika.confirm.ConfirmationCopy
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.access.AppAccessDenied
import com.pelberio.mika.core.action.ConfirmChoice
import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.cap.web.KeptPageClose
import com.pelberio.mika.core.model.ModelSession
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.Channel
import com.pelberio.mika.core.run.ChannelInteraction
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.DeliveryState
import com.pelberio.mika.core.run.Outbox
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.run.RunProvenance
import com.pelberio.mika.core.run.SendOutcome
import com.pelberio.mika.core.trigger.ConditionOutcome
import com.pelberio.mika.core.uistate.AppWait
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.takeover.TakeoverActivity
import com.pelberio.mika.takeover.TakeoverQueue
import com.pelberio.mika.ui.MainActivity
import com.pelberio.mika.ui.ScreenCopy
import com.pelberio.mika.ui.StatusCopy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

/**
 * Foreground service that starts, queues, cancels and answers agent runs and
 * posts their progress, attention and result notifications.
 */
class TaskService : Service() {

    /**
     * SupervisorJob keeps one failing child, such as a run or a titling job, from cancelling its
     * siblings. onDestroy cancels this scope, and with it every run coroutine it launched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Built on first use. limit is passed as a function reference, so center asks for the current
     * ParallelLimit whenever it calls it rather than keeping one fixed value. The factory reads
     * freeSlot() and parallel when a run is created, which is why begin and startNew store the
     * parallel flag before they call into center.
     */
    internal val center: TaskCenter<TaskRun> by lazy {
        val app = application as MikaApp
        TaskCenter(
            ::limit,
            { run -> run.conversationId },
            { run -> run.key },
            app.runStore,
            app.resourceScheduler,
            app.followUpQueue,
        ) { conversationId, goal ->
            TaskRun(
                conversationId, goal,
                this, scope, freeSlot(), parallel,
            )
        }
    }

    /**
     * The "local" channel. Its deliveries become notifications posted by notifyDelivery with this
     * service as the context.
     */
    private val localChannel: LocalChannel by lazy {
        LocalChannel { delivery, resultId -> notifyDelivery(this, delivery, resultId) }
    }

    // Serialises notification posts and cancels.
    private val notifyLock = Any()

    @Volatile private var foreground: TaskRun? = null
    /**
     * stopSelf(int) stops the service only if the id is the latest one it received. Calls made
     * later from coroutines pass this value, so a start command that arrives after them keeps the
     * service alive.
     */
    @Volatile private var lastStartId = 0

    // Snapshotted from the speed flags whenever a run begins.
    @Volatile private var parallel = false

    /**
     * Created on first access and owned by the service, so every caller that reaches it through
     * the service gets the same instance.
     */
    internal val wakeLock: SharedWakeLock by lazy { SharedWakeLock(ScreenWakeLock(this)) }

    /**
     * These getters re-read the application object on every access instead of caching it.
     */
    internal val taskState: TaskCenterState get() = (application as MikaApp).taskState
    private val outbox: Outbox get() = (application as MikaApp).outbox
    private val keeper: PageKeeper get() = (application as MikaApp).pageKeeper
    /**
     * clipLock and takeoverQueue come from center, so all runs coordinate through the same lock
     * and the same takeover queue.
     */
    internal val clipLock: ReentrantLock get() = center.clipLock
    internal val takeoverQueue: TakeoverQueue get() = center.takeoverQueue

    /**
     * Lets a run hand its record id to center.markRecord.
     */
    internal fun rememberRecord(run: TaskRun, recordId: String) {
        center.markRecord(run, recordId)
    }

    /**
     * With parallel tasks off, the answer is always ParallelLimit(1, null) and the published limit
     * is left as it was. With them on, ParallelCapability.detect weighs the SDK level, the low-RAM
     * flag, the user's maximum and whether a second display failed earlier. The result is also
     * published to taskState for observers.
     */
    private fun limit(): ParallelLimit {
        if (!parallel) return ParallelLimit(1, null)
        val lowRam = getSystemService(ActivityManager::class.java)!!.isLowRamDevice
        return ParallelCapability.detect(
            Build.VERSION.SDK_INT,
            lowRam,
            FeatureFlags.get(this).parallelMax(),
            taskState.secondDisplayFailed,
        ).also { taskState._parallelLimit.value = it }
    }

    // Lowest notification slot not held by any run.
    private fun freeSlot(): Int {
        // For example, if runs hold slots 0, 1 and 3, then used is {0, 1, 3} and the sequence 0,
        // 1, 2 stops at 2. A slot becomes free again as soon as center no longer lists its run.
        val used = center.runs().map { it.slot }.toSet()
        return generateSequence(0) { it + 1 }.first { it !in used }
    }

    /**
     * Package reservation, freedom checks and waiting are all decided by center. The caller's run
     * key and its stillUsed or free check are passed through unchanged.
     */
    internal fun reservePackage(pkg: String, runKey: String, stillUsed: () -> Boolean): Boolean =
        center.reserve(pkg, runKey, stillUsed)

    internal fun packageFree(pkg: String, runKey: String, stillUsed: () -> Boolean): Boolean =
        center.appFree(pkg, runKey, stillUsed)

    /**
     * Suspends in center.awaitApp with the given timeout and returns its AppWait.
     */
    internal suspend fun awaitPackage(
        pkg: String,
        runKey: String,
        timeoutMs: Long,
        free: suspend () -> Boolean,
    ): AppWait = center.awaitApp(pkg, runKey, timeoutMs, free)

    /**
     * Nothing binds to this service; every request arrives as an intent built by the companion
     * helpers.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Channels are created before anything can be posted. A coroutine then follows the kept page
     * for the lifetime of the scope.
     */
    override fun onCreate() {
        super.onCreate()
        ensureChannels(this)
        scope.launch {
            // had starts false, so the flow's first null value does not stop a service that has
            // only just been created. Only a page that closes after one was seen can stop it, and
            // only when center has no runs and nothing is busy.
            var had = false
            keeper.page.collect { page ->
                if (page != null || had) onKeptPage(page)
                if (page != null) had = true
                else if (had && center.runs().isEmpty() && !taskState._busy.value) {
                    // Uses the latest start id, so a start command that arrived in the meantime
                    // keeps the service running.
                    stopSelf(lastStartId)
                }
            }
        }
        // Runs left unfinished by an earlier process are recovered, unless the
        // user asked the app to quit.
        if (!FeatureFlags.get(this).quitRequested()) {
            (application as MikaApp).runRecovery.recover(center.runs().map { RunId(it.key) }.toSet())
        }
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service with a null
     * intent after killing it. Unfinished runs are picked up by the recovery call in onCreate
     * instead.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Recorded before anything else, so any stopSelf issued from a coroutine afterwards refers
        // to this command.
        lastStartId = startId

        // While the app is quitting, no action in the intent is handled at all.
        if (FeatureFlags.get(this).quitRequested()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }

        // Actions that name no run address the run currently shown.
        val run = if (intent != null && intent.hasExtra(EXTRA_RUN)) {
            // When EXTRA_RUN is present but center no longer knows that key, run is null. The
            // run-addressed actions below then do nothing and do not fall back to the shown run.
            intent.getStringExtra(EXTRA_RUN)?.let(center::byKey)
        } else {
            taskState.shownRun
        }

        if (intent != null) {
            when (intent.action) {
                // A missing goal becomes an empty string. The default RunProvenance is used, and
                // begin sends messages that carry an id to the durable follow-up path.
                ACTION_START -> begin(
                    intent.getStringExtra(EXTRA_GOAL).orEmpty(),
                    intent.getStringExtra(EXTRA_CONVERSATION),
                    messageId = intent.getStringExtra(EXTRA_MESSAGE_ID),
                )
                // A missing message id is replaced by a random UUID, so the queued item still has
                // an id of its own. An unknown or missing source name falls back to Explicit. A
                // blank goal or a missing conversation drops the request without notice.
                ACTION_ENQUEUE_FOLLOWUP -> {
                    val conversationId = intent.getStringExtra(EXTRA_CONVERSATION)
                    val goal = intent.getStringExtra(EXTRA_GOAL).orEmpty()
                    val messageId = intent.getStringExtra(EXTRA_MESSAGE_ID) ?: UUID.randomUUID().toString()
                    val source = QueuedSource.entries.firstOrNull {
                        it.name == intent.getStringExtra(EXTRA_SOURCE)
                    } ?: QueuedSource.Explicit
                    if (conversationId != null && goal.isNotBlank()) {
                        queueFollowUp(conversationId, goal, messageId, source)
                    }
                }
                // A missing conversation extra passes null on to center.takeReady.
                ACTION_DRAIN_FOLLOWUPS -> drainReady(intent.getStringExtra(EXTRA_CONVERSATION))
                // The conversation extra doubles as the peer's thread id. Missing extras become
                // empty strings. Channel runs are marked Reachable, unlike trigger runs.
                ACTION_START_CHANNEL -> {
                    val peer = ChannelPeer(
                        intent.getStringExtra(EXTRA_CHANNEL_ID).orEmpty(),
                        intent.getStringExtra(EXTRA_PEER_ID).orEmpty(),
                        intent.getStringExtra(EXTRA_CONVERSATION).orEmpty(),
                    )
                    begin(
                        intent.getStringExtra(EXTRA_GOAL).orEmpty(),
                        peer.threadId,
                        provenance = RunProvenance(RunOrigin.Channel, Attendance.Reachable),
                        channelPeer = peer,
                        channelMessageId = intent.getStringExtra(EXTRA_CHANNEL_MESSAGE_ID),
                    )
                }
                // Trigger runs are Unattended. The key, action goal, thread and condition are
                // passed on so that begin can apply the one-run-per-window rule and startNew can
                // store them on the run.
                ACTION_START_TRIGGER -> begin(
                    intent.getStringExtra(EXTRA_GOAL).orEmpty(),
                    intent.getStringExtra(EXTRA_CONVERSATION),
                    provenance = RunProvenance(RunOrigin.Trigger, Attendance.Unattended),
                    triggerKey = intent.getStringExtra(EXTRA_TRIGGER_KEY),
                    triggerActionGoal = intent.getStringExtra(EXTRA_TRIGGER_ACTION),
                    triggerThreadId = intent.getStringExtra(EXTRA_TRIGGER_THREAD),
                    triggerCondition = intent.getStringExtra(EXTRA_TRIGGER_CONDITION),
                )
                // A run starts only when the external id is present and remoteTasks.claimStart
                // accepts it; otherwise nothing happens. The attendance name is matched against
                // the Attendance entries and falls back to Unattended when it is unknown or
                // missing.
                ACTION_START_MCP -> {
                    val external = intent.getStringExtra(EXTRA_MCP_ID)
                    if (external != null && (application as MikaApp).remoteTasks.claimStart(external)) {
                        begin(
                            intent.getStringExtra(EXTRA_GOAL).orEmpty(),
                            intent.getStringExtra(EXTRA_CONVERSATION),
                            provenance = RunProvenance(
                                RunOrigin.Mcp,
                                Attendance.entries.firstOrNull {
                                    it.name == intent.getStringExtra(EXTRA_ATTENDANCE)
                                } ?: Attendance.Unattended,
                            ),
                            mcpExternalId = external,
                        )
                    }
                }
                // The run is found by external id among all runs, and EXTRA_RUN is ignored. A run
                // still waiting in the queue is ended through cancelQueued; a run that has started
                // is cancelled itself.
                ACTION_CANCEL_MCP -> {
                    val external = intent.getStringExtra(EXTRA_MCP_ID)
                    val run = external?.let { id -> center.runs().firstOrNull { it.mcpExternalId == id } }
                    if (run != null) {
                        if (center.cancelIfQueued(run)) cancelQueued(run) else run.cancel()
                    }
                }
                ACTION_CANCEL -> {
                    // A run still waiting in the queue has nothing to unwind.
                    if (run != null && center.cancelIfQueued(run)) {
                        cancelQueued(run)
                    } else {
                        // A started run is asked to cancel. When that shows up in launch as a
                        // CancellationException, the run ends as TaskState.Cancelled.
                        run?.cancel()
                    }
                }
                // hasExtra tells a missing request key (null) apart from a real key of 0. Approve
                // answers ConfirmChoice.Once and decline answers ConfirmChoice.Deny.
                ACTION_APPROVE, ACTION_DECLINE -> {
                    val request = if (intent.hasExtra(EXTRA_CONFIRMATION_REQUEST)) {
                        intent.getIntExtra(EXTRA_CONFIRMATION_REQUEST, 0)
                    } else {
                        null
                    }
                    run?.confirm(
                        if (intent.action == ACTION_APPROVE) ConfirmChoice.Once else ConfirmChoice.Deny,
                        request,
                    )
                }
                // resume takes no wait key. The takeover actions below pass the wait key from the
                // intent, or null when none was sent.
                ACTION_RESUME -> run?.resume()
                ACTION_TAKE_OVER -> run?.takeOver(waitKeyOf(intent))
                ACTION_HAND_BACK -> run?.handBack(waitKeyOf(intent))
                ACTION_SKIP -> run?.skip(waitKeyOf(intent))
                ACTION_PUT_ASIDE -> run?.putAside(waitKeyOf(intent))
                ACTION_FINISHED_MYSELF -> run?.finishedMyself(waitKeyOf(intent))
                ACTION_CLOSE_KEPT_PAGE -> keeper.close(KeptPageClose.User)
                // Text typed into the notification's RemoteInput comes first; otherwise
                // EXTRA_ANSWER is used, which the option buttons and the answer helper set. The
                // reply is trimmed and ignored when blank. answerTooLate goes along as the
                // callback for showing the too-late toast.
                ACTION_ANSWER -> {
                    val reply = RemoteInput.getResultsFromIntent(intent)
                        ?.getCharSequence(KEY_REPLY)?.toString()
                        ?: intent.getStringExtra(EXTRA_ANSWER)
                    if (!reply.isNullOrBlank()) run?.answer(reply.trim(), ::answerTooLate)
                }
            }
        }

        // Nothing busy and no kept page: let the service stop.
        if (!taskState._busy.value && keeper.page.value == null) stopSelf(startId)
        // The stopSelf just above only succeeds if startId is still the latest id the service
        // received.
        return START_NOT_STICKY
    }

    /**
     * -1 marks a missing extra, so only wait keys of zero or more are passed on. For example, with
     * no extra the call returns null, and with 7 it returns 7.
     */
    private fun waitKeyOf(intent: Intent): Int? =
        intent.getIntExtra(EXTRA_WAIT_KEY, -1).takeIf { it >= 0 }

    /**
     * Returns false when the application is not MikaApp or teaching is not ready. Otherwise the
     * answer comes from teach.blocksTasks(). begin, startNew and drainReady all check it first.
     */
    private fun teachingBlocks(): Boolean {
        val app = application as? MikaApp ?: return false
        return app.teachReady && app.teach.blocksTasks()
    }

    /**
     * Checks run in a fixed order: teaching block, snapshot of the parallel flag, steering a live
     * run, the durable follow-up path, the trigger-window guard, and finally startNew. Each path
     * that accepts the request calls keepForeground, which calls startForeground, as a service
     * launched with startForegroundService must.
     */
    private fun begin(
        newGoal: String,
        requestedConversation: String?,
        provenance: RunProvenance = RunProvenance(),
        triggerKey: String? = null,
        triggerActionGoal: String? = null,
        triggerThreadId: String? = null,
        mcpExternalId: String? = null,
        messageId: String? = null,
        channelPeer: ChannelPeer? = null,
        channelMessageId: String? = null,
        triggerCondition: String? = null,
    ) {
        // Starts from any origin other than Ui are dropped here without a message.
        if (teachingBlocks()) {
            // Only the user's own press is told why nothing happens.
            if (provenance.origin == RunOrigin.Ui) {
                android.widget.Toast.makeText(
                    this, tr(R.string.teach_blocked_task),
                    android.widget.Toast.LENGTH_LONG,
                ).show()
            }
            return
        }
        // Taken before center is touched, so limit() and any TaskRun created by center's factory
        // see the current setting.
        parallel = FeatureFlags.get(this).speedFlags().parallelTasks
        // A goal typed into a conversation that already has a run steers that run.
        if (requestedConversation != null) {
            // Only a Ui start steers the live run. Other origins fall through even when the
            // conversation already has a run.
            center.byConversation(requestedConversation)?.let { live ->
                if (provenance.origin == RunOrigin.Ui) {
                    if (messageId != null) live.steer(newGoal, messageId) else live.steer(newGoal)
                    keepForeground()
                    return
                }
            }
        }
        // A message with an id goes through the durable follow-up path.
        if (messageId != null && requestedConversation != null) {
            // The follow-up is tagged Fallback and keeps the provenance and channel fields, so it
            // starts later with the same origin it arrived with.
            startFollowUp(
                QueuedFollowUp(
                    messageId,
                    requestedConversation,
                    newGoal,
                    System.currentTimeMillis(),
                    QueuedSource.Fallback,
                    provenance = provenance,
                    channelPeer = channelPeer,
                    channelMessageId = channelMessageId,
                ),
            )
            keepForeground()
            return
        }
        // One trigger window has at most one check run and one action run at a time.
        if (triggerKey != null &&
            center.runs().any { it.triggerWindowKey == triggerKey && it.conditionCheck == (triggerActionGoal != null) }
        ) {
            // A start counts as a check when it carries an action goal. It is dropped only when a
            // run in the same window has the matching conditionCheck value. For example, a check
            // for window K is refused while another check for K runs, but it may run beside an
            // action run for K.
            keepForeground()
            return
        }
        startNew(
            newGoal,
            requestedConversation,
            provenance,
            triggerKey = triggerKey,
            triggerActionGoal = triggerActionGoal,
            triggerThreadId = triggerThreadId,
            mcpExternalId = mcpExternalId,
            channelPeer = channelPeer,
            channelMessageId = channelMessageId,
            triggerCondition = triggerCondition,
        )
    }

    // Persists the follow-up before starting it; a failed start puts it back in the queue.
    private fun startFollowUp(item: QueuedFollowUp) {
        // When center does not persist the item, nothing is started and nothing is queued again.
        if (!center.persistFollowUp(item)) return
        // runCatching catches any failure inside startNew. That includes the error channelFor
        // raises for an unknown channel id, which is reached through acceptChannel and
        // acknowledgeChannel. The item then goes back to center.followUps.
        runCatching {
            startNew(
                item.text,
                item.conversationId,
                item.provenance,
                followUp = item,
                channelPeer = item.channelPeer,
                channelMessageId = item.channelMessageId,
            )
        }.onFailure { center.followUps.add(item) }
    }

    /**
     * Lets a run hand a message back to be queued as a Fallback follow-up for that thread.
     */
    internal fun deferMessage(threadId: String, text: String, messageId: String) {
        queueFollowUp(threadId, text, messageId, QueuedSource.Fallback)
    }

    private fun queueFollowUp(
        conversationId: String,
        text: String,
        messageId: String,
        source: QueuedSource,
    ) {
        // The item is built before deferOrStart so it carries its timestamp and source. It is used
        // only if center answers that it should start now.
        val item = QueuedFollowUp(
            messageId,
            conversationId,
            text,
            System.currentTimeMillis(),
            source,
        )
        // When deferOrStart returns false, nothing starts here and only the foreground
        // notification is reposted.
        if (center.deferOrStart(conversationId, text, messageId, source)) {
            startFollowUp(item)
        } else {
            keepForeground()
        }
    }

    /**
     * While teaching blocks tasks, takeReady is not called, so ready items stay wherever center
     * holds them.
     */
    private fun drainReady(conversationId: String?) {
        if (teachingBlocks()) return
        center.takeReady(conversationId).forEach(::startFollowUp)
    }

    /**
     * The id "local" resolves to localChannel. Any other id is looked up through the app, and an
     * id it does not know throws IllegalStateException from error().
     */
    private fun channelFor(peer: ChannelPeer): Channel =
        if (peer.channelId == "local") localChannel else {
            val app = application as MikaApp
            app.wechat.channelFor(peer.channelId)
                ?: error("unknown channel ${peer.channelId}")
        }

    /**
     * Both the peer and the message id are needed. Ui and trigger starts have neither, so they
     * acknowledge nothing.
     */
    private fun acknowledgeChannel(peer: ChannelPeer?, messageId: String?) {
        if (peer != null && messageId != null) channelFor(peer).acknowledge(messageId)
    }

    /**
     * Only runs with a channel peer get an "accepted" notice. Its delivery id is "accepted:" plus
     * the run key, for example "accepted:r1".
     */
    private fun acceptChannel(run: TaskRun) {
        val peer = run.channelPeer ?: return
        val channel = channelFor(peer)
        // UNDISPATCHED runs the coroutine on the calling thread up to its first suspension, so the
        // notice reaches outbox.deliver before startNew goes on to acknowledge the message.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            outbox.deliver(
                channel, peer,
                Delivery.Notice(
                    "accepted:${run.key}", peer.threadId,
                    tr(R.string.channel_task_accepted),
                ),
            )
        }
    }

    /**
     * Without a source, the peer is the local "phone-owner" on the given thread, so the
     * interaction goes through localChannel notifications.
     */
    internal fun interaction(threadId: String, source: ChannelPeer? = null): ChannelInteraction {
        val peer = source ?: ChannelPeer("local", "phone-owner", threadId)
        return ChannelInteraction(outbox, channelFor(peer), peer)
    }

    /**
     * A displayId of zero or more means the run has a display. The identity check leaves out the
     * asking run itself.
     */
    internal fun otherRunHasDisplay(run: TaskRun): Boolean =
        center.running().any { it !== run && it.displayId.value >= 0 }

    internal fun hasActiveRuns(): Boolean = center.running().isNotEmpty()

    internal fun hasQueuedRuns(): Boolean = center.queued().isNotEmpty()

    /**
     * Also reached directly from startFollowUp, so it checks the teaching block and snapshots the
     * parallel flag again. It then asks center.tryStart to start, queue or refuse, and sets up the
     * run according to the answer.
     */
    private fun startNew(
        newGoal: String,
        requestedConversation: String?,
        provenance: RunProvenance,
        triggerKey: String? = null,
        triggerActionGoal: String? = null,
        triggerThreadId: String? = null,
        mcpExternalId: String? = null,
        followUp: QueuedFollowUp? = null,
        triggerCondition: String? = null,
        channelPeer: ChannelPeer? = null,
        channelMessageId: String? = null,
    ) {
        if (teachingBlocks()) {
            // A blocked follow-up goes back to the queue instead of being lost.
            if (followUp != null) {
                center.followUps.add(followUp)
            } else if (provenance.origin == RunOrigin.Ui) {
                android.widget.Toast.makeText(
                    this, tr(R.string.teach_blocked_task),
                    android.widget.Toast.LENGTH_LONG,
                ).show()
            }
            return
        }
        // Taken again because startFollowUp reaches this method without going through begin.
        parallel = FeatureFlags.get(this).speedFlags().parallelTasks

        val store = ConversationStore.shared(this)
        // A null conversation gets a fresh conversation from the store.
        val conversation = requestedConversation ?: store.newConversation()

        // Automated starts may wait in the queue when there is no capacity.
        val queueHere = provenance.origin == RunOrigin.Trigger ||
            provenance.origin == RunOrigin.Mcp ||
            provenance.origin == RunOrigin.Channel
        // The answer is one of: a duplicate channel message, a duplicate follow-up, a conversation
        // that already has a run, a queued run with its position, or a started run.
        val started = center.tryStart(
            conversation,
            newGoal,
            queueHere,
            channelPeer,
            channelMessageId,
            followUp,
        )

        when (started) {
            // A repeated channel message is still acknowledged, but no run is created for it.
            com.pelberio.mika.task.StartResult.DuplicateChannelMessage -> acknowledgeChannel(channelPeer, channelMessageId)
            com.pelberio.mika.task.StartResult.DuplicateFollowUp -> keepForeground()
            com.pelberio.mika.task.StartResult.AlreadyRunningInConversation -> keepForeground()
            is com.pelberio.mika.task.StartResult.Queued -> {
                // The run's metadata is filled in before publishRuns, so observers never see a
                // queued run without its provenance or channel fields. Setting busy keeps the
                // service from stopping while the run waits.
                val run = started.run
                nameConversation(store, conversation, newGoal, provenance)
                run.provenance = provenance
                run.triggerWindowKey = triggerKey
                run.triggerActionGoal = triggerActionGoal
                run.triggerCondition = triggerCondition
                run.triggerThreadId = triggerThreadId
                // Only trigger runs update the stored record, adding the window key and condition
                // so that recovery can find the window again.
                if (triggerKey != null) {
                    center.store.get(RunId(run.key))?.let {
                        center.store.save(
                            it.copy(
                                triggerWindowKey = triggerKey,
                                triggerCondition = triggerCondition,
                            ),
                        )
                    }
                }
                run.mcpExternalId = mcpExternalId
                run.channelPeer = channelPeer
                run.channelMessageId = channelMessageId
                acceptChannel(run)
                acknowledgeChannel(channelPeer, channelMessageId)
                taskState._busy.value = true
                taskState._conversationId.value = conversation
                publishRuns()
                // Shown only when no running run already belongs to this conversation.
                if (center.running().none { it.conversationId == conversation }) {
                    run.show()
                }
                // started.position is shown on the run, and later renumbering in onRunEnded and
                // cancelQueued keeps it current.
                run.queue(started.position)
                keepForeground()
            }
            is com.pelberio.mika.task.StartResult.Started -> {
                // Set up like a queued run, except that the run is shown at once and launched at
                // the end.
                val run = started.run
                nameConversation(store, conversation, newGoal, provenance)
                taskState._busy.value = true
                taskState._conversationId.value = conversation
                run.provenance = provenance
                run.triggerWindowKey = triggerKey
                run.triggerActionGoal = triggerActionGoal
                run.triggerCondition = triggerCondition
                run.triggerThreadId = triggerThreadId
                // The stored run keeps the trigger window and condition for recovery.
                if (triggerKey != null) center.store.get(RunId(run.key))?.let {
                    center.store.save(
                        it.copy(
                            triggerWindowKey = triggerKey,
                            triggerCondition = triggerCondition,
                        ),
                    )
                }
                run.mcpExternalId = mcpExternalId
                run.channelPeer = channelPeer
                run.channelMessageId = channelMessageId
                acceptChannel(run)
                acknowledgeChannel(channelPeer, channelMessageId)
                publishRuns()
                run.show()
                // A foreground slot held by another live run stays with that run.
                val prior = foreground
                // If another live run already owns the foreground notification, it keeps it and
                // that run's progress is reposted. Otherwise this run takes the slot, including
                // when the earlier owner has already ended.
                if (prior != null && prior !== run && prior in center.running()) {
                    keepForeground()
                } else {
                    foreground = run
                    startInForeground(run, progressNotification(run, run.state.value))
                }
                // The run must be fully set up first: launch reads provenance, channel and trigger
                // fields when the run ends.
                launch(run, store)
            }
        }
    }

    private fun nameConversation(
        store: ConversationStore,
        conversationId: String,
        goal: String,
        provenance: RunProvenance,
    ) {
        // Only Ui, Mcp and Channel runs get a title generated. Trigger runs, and any other origin,
        // leave the conversation's title as it is.
        if (provenance.origin != RunOrigin.Ui &&
            provenance.origin != RunOrigin.Mcp &&
            provenance.origin != RunOrigin.Channel
        ) return
        scope.launch(Dispatchers.IO) {
            try {
                val env = TaskEnvironment.of(this@TaskService)
                val session = ModelSession.of(conversationId)
                // The light model factory is listed before the main one. listOfNotNull leaves out
                // a factory that returns null.
                ConversationTitler.ensure(store, conversationId, goal) {
                    listOfNotNull(
                        env.lightModelFactory(this@TaskService, session),
                        env.modelFactory(this@TaskService, session),
                    )
                }
            } catch (cancelled: CancellationException) {
                // On the JVM, kotlinx's CancellationException is this same class, so coroutine
                // cancellation is rethrown while any other failure is ignored.
                throw cancelled
            } catch (_: Throwable) {
                // Titling is best effort.
            }
        }
    }

    // Shows the foreground run's progress, or the preparing notice when there is none.
    private fun keepForeground() {
        // foreground is read once into a local, since other coroutines may change it. With no run,
        // the preparing notice uses ID_PROGRESS alone, which is 1 — the same id as slot 0's
        // progress notification (0 × 100 + 1).
        val run = foreground
        if (run != null) startInForeground(run, progressNotification(run, run.state.value))
        else startInForeground(null, preparingNotification())
    }

    /**
     * Executes the run on the service scope and then settles it. Thrown errors are mapped to a
     * final TaskState, a shell death can override the result, remote tasks are told it ended,
     * run.end is called, and the turn is recorded. An ordinary run then gets its result delivered;
     * a condition-check run reports its outcome to TriggerRuntime. Both paths finish in
     * onRunEnded, which may start the queued runs.
     */
    private fun launch(run: TaskRun, store: ConversationStore) {
        run.job = scope.launch {
            center.markRunning(run)
            // CancellationException is caught first because it is also an Exception and would
            // otherwise turn a stop into Failed. The other specific types come before the generic
            // Exception catch for the same reason.
            var state: TaskState = try {
                // If the history cannot be read, the run starts with an empty history.
                // withKeptState marks turns whose kept page is no longer open.
                val prior = runCatching { store.turns(run.conversationId) }
                    .getOrDefault(emptyList())
                    .map(::withKeptState)
                run.execute(prior)
            } catch (error: CancellationException) {
                TaskState.Cancelled
            } catch (error: RemoteException) {
                // The flag stays set, so the check after the try can still turn a later
                // non-success state into SHELL_DIED.
                run.shellDied = true
                TaskState.Failed(SHELL_DIED, FailKind.Environment)
            } catch (error: UnattendedLockException) {
                TaskState.Failed(error.message.orEmpty(), FailKind.Environment)
            } catch (error: AppAccessDenied) {
                // Known access codes get their own message. An unknown code reads as unverified,
                // and a missing package name is replaced by the generic "this app" text.
                TaskState.Failed(
                    when (error.code) {
                        "app_blocked" -> tr(
                            R.string.task_app_blocked,
                            error.packageName ?: tr(R.string.task_app_this_app),
                        )
                        "app_access_unavailable" -> tr(R.string.task_app_access_unavailable)
                        "app_access_protected" -> tr(R.string.task_app_protected)
                        else -> tr(R.string.task_app_unverified)
                    },
                    FailKind.Environment,
                )
            } catch (error: Exception) {
                // When the exception has no message, its class's simple name is used in the error
                // text.
                TaskState.Failed(
                    tr(R.string.task_error, error.message ?: error::class.simpleName.orEmpty()),
                    FailKind.Environment,
                )
            }
            // For example, if the shell died and execute then returned Cancelled, the run is
            // reported as Failed with SHELL_DIED. Only Succeeded survives a shell death.
            if (run.shellDied && state !is TaskState.Succeeded) {
                state = TaskState.Failed(SHELL_DIED, FailKind.Environment)
            }
            // The unfinished draft is read once here, before end() discards the run.
            val stopped = state == TaskState.Cancelled
            val draft = if (stopped) run.draftText() else null
            // A stop summary is wanted only for a cancelled, non-check run that has a run id and
            // for which hasStopMaterial(draft) is true. In every other case stopRunId is null.
            val stopRunId = run.runId.value?.takeIf {
                stopped && !run.conditionCheck && run.hasStopMaterial(draft)
            }
            // The run is marked as summarizing before end() and the turn record, so observers
            // never see the gap. summarizeStop clears the mark in its finally block.
            if (stopRunId != null) taskState._summarizing.update { it + stopRunId }
            // The remote side learns the final state, steers, run id and shared files before the
            // run itself is ended.
            run.mcpExternalId?.let {
                (application as MikaApp).remoteTasks.ended(
                    it, state, run.steers.value, run.runId.value, run.sharedFiles.value,
                )
            }
            run.end(state)
            // Check runs record no turn here. One is recorded further down only when the check
            // itself did not finish.
            if (!run.conditionCheck) {
                recordTurn(
                    store, run, state, run.runId.value, run.sharedFiles.value,
                    run.joinedSteers(), run.usedGroups,
                    run.joinedInterrupted(), run.joinedFinished(),
                )
            }
            if (stopRunId != null) summarizeStop(run, stopRunId, draft, store)
            if (state is TaskState.Failed && !run.conditionCheck) {
                val failedRunId = run.runId.value
                if (failedRunId != null) summarizeFailure(run, failedRunId, state.reason, store)
            }
            if (!run.conditionCheck) {
                // The same id, "result:" plus the run key (for example "result:r7"), is used by
                // prepareResult, markResult and notifyResult, so they all refer to one delivery.
                val key = "result:${run.key}"
                // The takeover stage is cleared and the attention notification removed before the
                // result goes out, so no stale prompt stays next to it.
                run.clearTakeoverStage()
                synchronized(notifyLock) {
                    getSystemService(NotificationManager::class.java)!!.cancel(id(ID_ATTENTION, run))
                }
                // Becomes true only when the result send reports DeliveryState.Delivered.
                // center.markDelivered is called only in that case.
                val delivered = kotlin.jvm.internal.Ref.BooleanRef()
                val appContext = applicationContext
                try {
                    prepareResult(run, state, key)
                    // center gets the result text from describe, the delivery id and whether the
                    // run succeeded.
                    center.markResult(run, describe(state).second, key, state is TaskState.Succeeded)
                    // Result delivery first, then learning from the run on the memory scope.
                    recordDelivery(delivered, run, state, key, this, appContext)
                    MemoryRuntime.of(this@TaskService).scope.launch {
                        judgeAndLearn(this, delivered, state, run, store, appContext)
                    }
                } catch (delivery: Throwable) {
                    Log.w(TAG, "result notification failed", delivery)
                }
                if (delivered.element) center.markDelivered(run)
                onRunEnded(run, store)
                return@launch
            }
            // A successful check's answer is parsed into an outcome. A failed, cancelled or other
            // check becomes ConditionOutcome.Error with the failure reason, or with the
            // interrupted text when there is none.
            val outcome = if (state is TaskState.Succeeded) {
                ConditionOutcome.parse(state.answer)
            } else {
                val reason = (state as? TaskState.Failed)?.reason
                    ?: tr(R.string.task_condition_interrupted)
                ConditionOutcome.Error(reason)
            }
            // Missing trigger fields are passed as empty strings.
            TriggerRuntime.checked(
                this@TaskService,
                run.triggerWindowKey.orEmpty(),
                run.triggerActionGoal.orEmpty(),
                run.triggerThreadId.orEmpty(),
                outcome,
            )
            // A usable outcome needs no notification; the run is simply marked delivered.
            if (outcome !is ConditionOutcome.Error) {
                center.markDelivered(run)
                onRunEnded(run, store)
                return@launch
            }
            // The check itself did not finish; record and report that.
            val failed = TaskState.Failed(
                tr(R.string.task_check_unfinished, outcome.reason),
                FailKind.Environment,
            )
            // The failed turn is recorded with the run id but without files or steers.
            recordTurn(store, run, failed, run.runId.value)
            // Uses its own delivery id, "condition:" plus the run key, apart from the "result:"
            // ids. A failure is logged and does not stop cleanup.
            runCatching {
                notifyResult(run, failed, "condition:${run.key}")
            }.onFailure { error ->
                Log.w(TAG, "condition failure notification failed", error)
            }
            center.markDelivered(run)
            onRunEnded(run, store)
        }
        // Runs on every completion, including cancellation. If onRunEnded has already passed the
        // lease on and cleared it, nothing is released here.
        run.job?.invokeOnCompletion {
            run.wakeHandoff?.release()
            run.wakeHandoff = null
        }
    }

    // Asks for a stop summary on the memory scope; the summarizing mark is cleared either way.
    private fun summarizeStop(
        run: TaskRun,
        runId: String,
        draft: String?,
        store: ConversationStore,
    ) {
        // Runs on the memory runtime's scope, which onDestroy does not cancel, so a summary can
        // still finish after the service goes away.
        MemoryRuntime.of(this).scope.launch {
            try {
                // A failed summary is logged and becomes null, so nothing is persisted for it.
                runCatching { run.stopSummary(draft) }
                    .onFailure { Log.w(TAG, "stop summary failed", it) }
                    .getOrNull()
                    ?.let { summary ->
                        withContext(Dispatchers.IO) {
                            persistStopSummary(store, run, runId, summary)
                        }
                    }
            } finally {
                taskState._summarizing.update { it - runId }
            }
        }
    }

    private fun summarizeFailure(
        run: TaskRun,
        runId: String,
        reason: String,
        store: ConversationStore,
    ) {
        // Launched on the memory scope like the stop summary, so it does not hold up the run's
        // cleanup.
        MemoryRuntime.of(this).scope.launch {
            com.pelberio.mika.task.summarizeFailure(run, store, runId, reason)
        }
    }

    /**
     * Called once per settled run. It removes the run from center, passes on its wake lease and
     * shown status, and takes ready follow-ups for the conversation. Then either the service winds
     * down (no runs left) or queued runs are started, renumbered and refreshed.
     */
    private fun onRunEnded(run: TaskRun, store: ConversationStore) {
        // Read before center.onEnded changes which runs exist.
        val wasShown = taskState.shownRun === run
        // center.onEnded returns the queued runs it promoted to start now. They are launched
        // further down.
        val started = center.onEnded(run)
        // A held wake lease passes to the first run that started in its place.
        run.wakeHandoff?.let { lease ->
            run.wakeHandoff = null
            // For example, if two runs were promoted, the lease goes to the first; if none were,
            // it is released.
            val next = started.firstOrNull()
            if (next != null) next.wakeHandoff = lease else lease.release()
        }
        publishRuns()
        if (wasShown) {
            // The user keeps watching the same conversation when a promoted run belongs to it.
            started.firstOrNull { it.conversationId == run.conversationId }?.show()
        }
        // Taken before the empty check, so the ready follow-ups either restart work here or are
        // started at the end.
        val ready = center.takeReady(run.conversationId)
        if (center.runs().isEmpty()) {
            // Ready follow-ups keep the service alive, and startFollowUp starts them before any
            // stop is considered.
            if (ready.isNotEmpty()) {
                ready.forEach(::startFollowUp)
                return
            }
            // A kept page keeps the service in the foreground.
            val page = keeper.page.value
            if (page != null) {
                synchronized(notifyLock) {
                    // The kept notification takes over the foreground first, then this run's
                    // progress notification is removed. Both happen under the lock, so onKeptPage
                    // cannot interleave with them.
                    startForeground(ID_KEPT, keptNotification(page))
                    getSystemService(NotificationManager::class.java)!!.cancel(id(ID_PROGRESS, run))
                }
                foreground = null
                taskState._busy.value = false
                return
            }
            // STOP_FOREGROUND_REMOVE also removes the foreground notification.
            foreground = null
            stopForeground(STOP_FOREGROUND_REMOVE)
            // Copied before the stop, so a start command arriving during the call does not change
            // the id passed to stopSelf.
            val startId = lastStartId
            taskState._busy.value = false
            stopSelf(startId)
            return
        }
        // Promoted runs leave the queued display before they are launched.
        started.forEach { it.dequeue() }
        // The foreground notification moves to the first running run. If there is none, foreground
        // keeps pointing at the ended run.
        if (foreground === run) {
            val next = center.running().firstOrNull()
            if (next != null) {
                foreground = next
                startInForeground(next, progressNotification(next, next.state.value))
            }
        }
        synchronized(notifyLock) {
            getSystemService(NotificationManager::class.java)!!.cancel(id(ID_PROGRESS, run))
        }
        started.forEach { launch(it, store); refreshNotifications(it) }
        // Positions count from 1. For example, with C and D still queued, C shows 1 and D shows 2.
        center.queued().forEachIndexed { position, other -> other.queue(position + 1) }
        center.running().forEach(::refreshNotifications)
        ready.forEach(::startFollowUp)
    }

    // Ends a run that never left the queue and records its cancelled turn.
    private fun cancelQueued(run: TaskRun) {
        run.handoffUnconsumed(true)
        run.mcpExternalId?.let {
            (application as MikaApp).remoteTasks.ended(
                it, TaskState.Cancelled, run.steers.value, run.runId.value, run.sharedFiles.value,
            )
        }
        run.end(TaskState.Cancelled)
        recordTurn(ConversationStore.shared(this), run, TaskState.Cancelled, null)
        publishRuns()
        // Everyone behind it has a number again.
        center.queued().forEachIndexed { position, other -> other.queue(position + 1) }
        // The cancelled run's conversation may have follow-ups that were waiting behind it.
        drainReady(run.conversationId)
    }

    /**
     * Runs under notifyLock, so it does not interleave with onRunEnded's switch to the kept
     * notification.
     */
    private fun onKeptPage(page: KeptPage?) {
        val nm = getSystemService(NotificationManager::class.java)!!
        synchronized(notifyLock) {
            val idle = center.runs().isEmpty()
            if (page == null) {
                nm.cancel(ID_KEPT)
                // A page closing while runs exist or the service is busy only removes its
                // notification; the service keeps going.
                if (idle && !taskState._busy.value) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf(lastStartId)
                }
                return
            }
            // With no runs and no foreground run, the kept page itself becomes the foreground
            // notification. Otherwise it is posted beside the run's progress.
            if (idle && foreground == null) {
                startForeground(ID_KEPT, keptNotification(page))
            } else {
                nm.notify(ID_KEPT, keptNotification(page))
            }
        }
    }

    /**
     * The chronometer counts down to closesAt. The close action uses request code 99, which is
     * above the codes 1 to 11 this file uses for slot 0, and the open actions use the
     * conversation's own request code.
     */
    private fun keptNotification(page: KeptPage): Notification {
        val close = PendingIntent.getService(
            this, REQUEST_CLOSE_KEPT,
            Intent(this, TaskService::class.java).setAction(ACTION_CLOSE_KEPT_PAGE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(tr(R.string.kept_notif_title))
            .setContentText(page.host)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setWhen(page.closesAt)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            .setContentIntent(openApp(page.conversationId))
            .addAction(
                Notification.Action.Builder(null, tr(R.string.kept_close), close).build(),
            )
            .addAction(
                Notification.Action.Builder(
                    null, tr(R.string.kept_open_chat),
                    openApp(page.conversationId),
                ).build(),
            )
            .build()
    }

    // A turn whose kept page is no longer open is marked closed by app exit.
    private fun withKeptState(t: Turn): Turn {
        // A turn that kept a page but has no close reason yet is marked AppExit when the keeper's
        // current page belongs to another run or there is no page. For example, after a restart
        // with no open page, every such turn is marked closed.
        if (t.keptPage != null && t.keptPageClosed == null) {
            if (keeper.page.value?.runId != t.runId) {
                return t.copy(keptPageClosed = (TaskEnvironment.of(this).closeReason(t.runId) ?: KeptPageClose.AppExit).wire)
            }
        }
        return t
    }

    /**
     * Turns a final state into a conversation turn and appends it. Active or idle states record
     * nothing.
     */
    private fun recordTurn(
        store: ConversationStore,
        run: TaskRun,
        state: TaskState,
        runId: String?,
        files: List<SharedFile> = emptyList(),
        steers: List<String> = emptyList(),
        usedGroups: List<String> = emptyList(),
        interrupted: List<String> = emptyList(),
        finished: List<String> = emptyList(),
    ) {
        // Check runs record their condition text instead of the goal.
        val goal = run.triggerCondition ?: run.goal
        val turn = when (state) {
            is TaskState.Succeeded -> when {
                // A doubtful success is stored as unverified with verified false. An ordinary
                // success keeps its verified flag only when it was reviewed; otherwise verified is
                // null.
                state.doubtful -> Turn(
                    goal, state.answer, "unverified",
                    note = state.note, unconfirmed = state.unconfirmed,
                    verified = false,
                )
                else -> Turn(
                    goal, state.answer, "succeeded",
                    verified = state.verified.takeIf { state.reviewed },
                )
            }

            is TaskState.Failed -> Turn(goal, state.reason, "failed")
            TaskState.Cancelled -> Turn(goal, "已取消", "cancelled")
            else -> return
        }.copy(
            runId = runId, steers = steers,
            interruptedReplies = interrupted, finishedReplies = finished,
            groups = usedGroups,
            remoteTaskId = run.mcpExternalId,
        )

        // The keeper still answers for the page this run kept, if any.
        val held = keeper.recordFor(runId)
        val linked = if (held != null) {
            val (host, close) = held
            turn.copy(keptPage = host, keptPageClosed = close)
        } else {
            turn
        }

        // A failed history write must not take the run's end down with it.
        runCatching { store.append(run.conversationId, linked, files) }.onFailure {
            Log.w(TAG, "could not save conversation turn", it)
        }
    }

    /**
     * Posts nothing when the run has no shown state, or when that state is finished or still
     * queued. Otherwise progress is reposted, and attention is posted or removed to match the
     * state.
     */
    internal fun refreshNotifications(run: TaskRun) {
        synchronized(notifyLock) {
            val shown = run.shownState() ?: return
            if (shown.isActive() && !center.isQueued(run)) {
                val nm = getSystemService(NotificationManager::class.java)!!
                nm.notify(id(ID_PROGRESS, run), progressNotification(run, shown))
                val attention = attentionNotification(run, shown)
                if (attention != null) {
                    nm.notify(id(ID_ATTENTION, run), attention)
                } else {
                    nm.cancel(id(ID_ATTENTION, run))
                }
            }
        }
    }

    /**
     * True for every state other than WaitingTakeover. A takeover wait counts once its wait is
     * open (it has a wait key); before that the progress offers only Stop.
     */
    private fun awaitingUser(run: TaskRun, state: TaskState): Boolean =
        state !is TaskState.WaitingTakeover || run.takeover?.waitKey != null

    /**
     * A run without a takeover counts as first; otherwise only the head of takeoverQueue does.
     */
    private fun takeoverFirst(run: TaskRun): Boolean =
        run.takeover?.let { takeoverQueue.isFirst(it) } ?: true

    /**
     * From SDK 34 the foreground service type is passed. Below that the two-argument
     * startForeground is used.
     */
    private fun startInForeground(run: TaskRun?, n: Notification) {
        val nid = if (run != null) id(ID_PROGRESS, run) else ID_PROGRESS
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(nid, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(nid, n)
        }
    }

    /**
     * Runs and their conversation ids are published from the same center.runs() snapshot, so the
     * two lists agree.
     */
    private fun publishRuns() {
        val all = center.runs()
        taskState._runs.value = all
        taskState._activeConversations.value = all.map { it.conversationId }
    }

    // Each run owns a block of notification ids and request codes.
    private fun id(base: Int, run: TaskRun): Int = run.slot * SLOT_STRIDE + base

    /**
     * Shared by the foreground notification and refreshNotifications. Request codes are
     * slot-based: resume 1, stop 2, and the takeover codes from takeoverActions.
     */
    private fun progressNotification(run: TaskRun, state: TaskState): Notification {
        val text = describe(state) { ConfirmationNotifier.appLabel(this@TaskService, it) }.second
        // The sound warning is added whenever muteFailedFor is set.
        val sound = if (run.muteFailedFor != null) "\n" + tr(R.string.task_may_make_sound) else null
        val warning = sound.orEmpty() +
            if (state is TaskState.WaitingTakeover && !takeoverFirst(run)) "\n" + TAKEOVER_QUEUED else ""
        val b = Notification.Builder(this, CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(tr(R.string.task_notif_title, ScreenCopy.plain(run.triggerCondition ?: run.goal)))
            .setContentText(text + warning)
            .setStyle(Notification.BigTextStyle().bigText(text + warning))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp())
        // The count of running runs appears as subtext only when two or more are running.
        val active = center.running().size
        if (active >= 2) {
            b.setSubText(trPlural(R.plurals.task_active, active))
        }
        when (state) {
            is TaskState.WaitingTakeover -> {
                // Takeover buttons appear only when the user is actually awaited and this run
                // heads the takeover queue. Otherwise only Stop is offered.
                if (awaitingUser(run, state) && takeoverFirst(run)) {
                    takeoverActions(run).forEach { b.addAction(it) }
                } else {
                    b.addAction(action(run, tr(R.string.chat_stop), ACTION_CANCEL, 2))
                }
            }
            is TaskState.WaitingInput -> {
                b.addAction(replyAction(run, state.options))
                b.addAction(action(run, tr(R.string.chat_stop), ACTION_CANCEL, 2))
            }
            else -> {
                // Continue is offered only for a held state whose reason can be resumed. Every
                // other state shows Stop alone.
                if (state is TaskState.Held && state.reason.resumable) {
                    b.addAction(action(run, tr(R.string.chat_continue), ACTION_RESUME, 1))
                }
                b.addAction(action(run, tr(R.string.chat_stop), ACTION_CANCEL, 2))
            }
        }
        return b.build()
    }

    private fun preparingNotification(): Notification =
        Notification.Builder(this, CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(PREPARING)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp())
            .build()

    /**
     * Handler.post runs the toast on the main thread whatever thread the run calls from. The
     * returned value is whether the post was queued.
     */
    private fun answerTooLate(): Boolean =
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(
                this,
                getString(R.string.input_too_late, INPUT_TIMEOUT_MINUTES),
                Toast.LENGTH_LONG,
            ).show()
        }

    /**
     * Returns null when the user is not awaited, or when a takeover is waiting behind another.
     * Confirmations are built by ConfirmationNotifier with request codes based on slot ×
     * SLOT_STRIDE; takeover and input waits are built here.
     */
    private fun attentionNotification(run: TaskRun, state: TaskState): Notification? {
        if (!awaitingUser(run, state)) return null
        // While the capsule is showing, the alert is posted quietly.
        val quiet = (application as MikaApp).capsule.showing.value
        if (state is TaskState.WaitingConfirmation) {
            return ConfirmationNotifier.build(
                this, CHANNEL_ATTENTION, state, TaskService::class.java,
                ACTION_APPROVE, ACTION_DECLINE, openApp(), run.slot * SLOT_STRIDE,
                EXTRA_RUN to run.key, quiet,
            )
        }
        if (state is TaskState.WaitingTakeover && !takeoverFirst(run)) return null
        val (title, text) = when (state) {
            is TaskState.WaitingTakeover -> {
                // A null problem adds a hint only once the run has been handed over. Each known
                // problem adds its own line.
                val extra = when (run.takeover?.problem?.value) {
                    null -> if (run.takeoverStage.value == Takeover.Stage.HandedOver) {
                        getString(R.string.takeover_handed_over_hint)
                    } else {
                        null
                    }
                    Takeover.Problem.MoveToMainFailed -> getString(R.string.takeover_move_to_main_failed)
                    Takeover.Problem.WebBusy -> getString(R.string.takeover_web_busy)
                    Takeover.Problem.MoveBackFailed -> getString(R.string.takeover_move_back_failed)
                }
                val payment = StatusCopy.paymentLines(state.item, state.amount, state.address)
                // For example, with two takeovers ahead of it, the text gains the plural "behind"
                // line for 2. With none ahead, no line is added.
                val behind = run.takeover?.let { takeoverQueue.behind(it) } ?: 0
                val waiting = if (behind > 0) trPlural(R.plurals.task_behind, behind) else null
                // Missing parts are dropped before the lines are joined.
                takeoverTitle(state.reason) to
                    listOfNotNull(state.message, payment, extra, waiting).joinToString("\n")
            }
            is TaskState.WaitingInput ->
                getString(R.string.input_title) to
                    state.prompt + "\n" + getString(R.string.no_answer_note, INPUT_TIMEOUT_MINUTES)
            else -> return null
        }
        val b = Notification.Builder(this, CHANNEL_ATTENTION)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp())
        if (quiet) b.setSilent(true)
        if (state is TaskState.WaitingTakeover) {
            takeoverActions(run).forEach { b.addAction(it) }
        } else if (state is TaskState.WaitingInput) {
            b.addAction(replyAction(run, state.options))
            // At most two options get buttons, with codes 10 and 11 above the slot base. All
            // options still appear as choices in the reply field.
            state.options.orEmpty().take(2).forEachIndexed { index, option ->
                b.addAction(answerAction(run, option, index))
            }
        }
        return b.build()
    }

    /**
     * Known reason codes get a titled reason line. Any other reason falls back to the generic
     * takeover title.
     */
    private fun takeoverTitle(reason: String): String {
        val label = when (reason) {
            "payment" -> R.string.takeover_reason_payment
            "login" -> R.string.takeover_reason_login
            "captcha" -> R.string.takeover_reason_captcha
            "decision" -> R.string.takeover_reason_decision
            "access_blocked" -> R.string.takeover_reason_access_blocked
            else -> return getString(R.string.takeover_title)
        }
        return getString(R.string.takeover_title_reason, getString(label))
    }

    /**
     * Handed-over runs offer hand back (code 4) and finished myself (5). Otherwise take over (3)
     * and skip (7) are offered. Cancel (2) is always present and goes to the service, not to the
     * activity.
     */
    private fun takeoverActions(run: TaskRun): List<Notification.Action> {
        val cancel = action(run, getString(R.string.action_cancel_task), ACTION_CANCEL, 2)
        return if (run.takeoverStage.value == Takeover.Stage.HandedOver) {
            listOf(
                takeoverAction(run, getString(R.string.action_hand_back), ACTION_HAND_BACK, 4),
                takeoverAction(run, getString(R.string.action_finished_myself), ACTION_FINISHED_MYSELF, 5),
                cancel,
            )
        } else {
            listOf(
                takeoverAction(run, getString(R.string.action_take_over), ACTION_TAKE_OVER, 3),
                takeoverAction(run, getString(R.string.action_skip), ACTION_SKIP, 7),
                cancel,
            )
        }
    }

    /**
     * Opens TakeoverActivity rather than the service. The wait key is attached when the run has a
     * takeover, so the activity answers that specific wait.
     */
    private fun takeoverAction(run: TaskRun, title: String, action: String, code: Int): Notification.Action {
        val intent = Intent(this, TakeoverActivity::class.java)
            .setAction(action)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_RUN, run.key)
        run.takeover?.let { intent.putExtra(EXTRA_WAIT_KEY, it.waitKey) }
        val pi = PendingIntent.getActivity(
            this,
            run.slot * SLOT_STRIDE + code,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Action.Builder(null, title, pi).build()
    }

    /**
     * Uses request code 6 above the slot base. Options, when present, become ready-made choices in
     * the reply field.
     */
    private fun replyAction(run: TaskRun, options: List<String>?): Notification.Action {
        val builder = RemoteInput.Builder(KEY_REPLY).setLabel(getString(R.string.reply_hint))
        if (!options.isNullOrEmpty()) {
            builder.setChoices(options.toTypedArray<CharSequence>())
        }
        val input = builder.build()
        // Mutable so the system can fill in the typed reply.
        val pi = PendingIntent.getService(
            this,
            run.slot * SLOT_STRIDE + 6,
            Intent(this, TaskService::class.java)
                .setAction(ACTION_ANSWER)
                .putExtra(EXTRA_RUN, run.key),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Action.Builder(null, getString(R.string.action_reply), pi)
            .addRemoteInput(input)
            .build()
    }

    /**
     * PendingIntents that differ only in extras are treated as the same one, so each option needs
     * its own request code. For example, slot 1's second option uses 1 × 100 + 10 + 1 = 111.
     */
    private fun answerAction(run: TaskRun, option: String, index: Int): Notification.Action {
        val pi = PendingIntent.getService(
            this,
            index + 10 + run.slot * SLOT_STRIDE,
            Intent(this, TaskService::class.java)
                .setAction(ACTION_ANSWER)
                .putExtra(EXTRA_ANSWER, option)
                .putExtra(EXTRA_RUN, run.key),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Action.Builder(null, option, pi).build()
    }

    /**
     * Runs without a channel peer are delivered to the local "phone-owner" on the run's
     * conversation.
     */
    private suspend fun prepareResult(run: TaskRun, end: TaskState, deliveryId: String) {
        val (title, text) = describe(end)
        val peer = run.channelPeer ?: ChannelPeer("local", "phone-owner", run.conversationId)
        ResultDelivery.prepare(
            outbox, channelFor(peer), peer,
            Delivery.Result(deliveryId, run.conversationId, text, title = title),
            run.sharedFiles.value,
        )
    }

    /**
     * Prepares the result again, then sends it. The log shows send time and the time since the
     * result was ready, or -1 when resultReadyAtMs was never set. For example, ready at 5,000 ms
     * and sent by 5,300 ms logs "since ready 300 ms".
     */
    internal suspend fun notifyResult(run: TaskRun, end: TaskState, deliveryId: String): DeliveryState {
        prepareResult(run, end, deliveryId)
        val (title, text) = describe(end)
        val peer = run.channelPeer ?: ChannelPeer("local", "phone-owner", run.conversationId)
        val started = SystemClock.elapsedRealtime()
        val delivered = ResultDelivery.send(
            outbox, channelFor(peer), peer,
            Delivery.Result(deliveryId, run.conversationId, text, title = title),
        )
        val finished = SystemClock.elapsedRealtime()
        val sinceReady = if (run.resultReadyAtMs > 0L) finished - run.resultReadyAtMs else -1L
        Log.i(TAG, "result $delivered: delivery ${finished - started} ms, since ready $sinceReady ms")
        return delivered
    }

    /**
     * The request code is slot × SLOT_STRIDE plus code. For example, Stop for slot 2 uses 202.
     */
    private fun action(run: TaskRun, title: String, action: String, code: Int): Notification.Action {
        val pi = PendingIntent.getService(
            this,
            run.slot * SLOT_STRIDE + code,
            Intent(this, TaskService::class.java)
                .setAction(action)
                .putExtra(EXTRA_RUN, run.key),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Action.Builder(null, title, pi).build()
    }

    private fun openApp(threadId: String? = null): PendingIntent =
        Companion.openApp(this, threadId)

    /**
     * The scope is cancelled first, so no run coroutine keeps working during the rest of teardown.
     * The kept page is closed as AppExit. If runs remain, they are marked interrupted in the
     * store, remote tasks are told, recovery settles them and the published run state is cleared.
     * busy is reset in every case.
     */
    override fun onDestroy() {
        scope.cancel()
        keeper.close(KeptPageClose.AppExit)
        getSystemService(NotificationManager::class.java)!!.cancel(ID_KEPT)
        // Runs still alive are recorded as interrupted.
        if (center.runs().isNotEmpty()) {
            center.store.interruptUnfinished()
            val app = application as MikaApp
            for (run in center.runs()) {
                run.mcpExternalId?.let {
                    app.remoteTasks.ended(
                        it,
                        TaskState.Failed(tr(R.string.task_interrupted), FailKind.Interrupted),
                        run.steers.value,
                        run.runId.value,
                        run.sharedFiles.value,
                    )
                }
            }
            (application as MikaApp).runRecovery.settleInterrupted()
            taskState._state.value = TaskState.Failed(
                tr(R.string.task_interrupted),
                FailKind.Interrupted,
            )
            taskState._runs.value = emptyList()
            taskState._activeConversations.value = emptyList()
            taskState.shownRun = null
        }
        taskState._busy.value = false
        super.onDestroy()
    }

    /**
     * Action names, extras, channel ids, notification id ranges and the static helpers that build
     * and send service intents.
     */
    companion object {
        /**
         * Start actions are public because callers elsewhere name them.
         */
        const val ACTION_START = "com.pelberio.mika.task.START"
        const val ACTION_START_CHANNEL = "com.pelberio.mika.task.START_CHANNEL"
        const val ACTION_START_TRIGGER = "com.pelberio.mika.task.START_TRIGGER"
        private const val EXTRA_GOAL = "goal"
        private const val EXTRA_CONVERSATION = "conversation"
        private const val EXTRA_MESSAGE_ID = "message_id"
        private const val EXTRA_SOURCE = "source"

        private const val EXTRA_TRIGGER_KEY = "trigger_key"
        private const val EXTRA_TRIGGER_ACTION = "trigger_action"
        private const val EXTRA_TRIGGER_THREAD = "trigger_thread"
        private const val EXTRA_CHANNEL_ID = "channel_id"
        private const val EXTRA_PEER_ID = "peer_id"
        private const val EXTRA_CHANNEL_MESSAGE_ID = "channel_message_id"
        private const val EXTRA_TRIGGER_CONDITION = "trigger_condition"
        private const val EXTRA_CONFIRMATION_REQUEST = "confirmation_request"

        /**
         * The run-addressed actions below use EXTRA_RUN, and the takeover ones also use
         * EXTRA_WAIT_KEY.
         */
        const val ACTION_APPROVE = "com.pelberio.mika.task.APPROVE"
        const val ACTION_DECLINE = "com.pelberio.mika.task.DECLINE"
        const val ACTION_RESUME = "com.pelberio.mika.task.RESUME"
        const val ACTION_TAKE_OVER = "com.pelberio.mika.task.TAKE_OVER"
        const val ACTION_HAND_BACK = "com.pelberio.mika.task.HAND_BACK"
        const val ACTION_SKIP = "com.pelberio.mika.task.SKIP"
        const val ACTION_PUT_ASIDE = "com.pelberio.mika.task.PUT_ASIDE"
        const val ACTION_FINISHED_MYSELF = "com.pelberio.mika.task.FINISHED_MYSELF"
        const val ACTION_CLOSE_KEPT_PAGE = "com.pelberio.mika.task.CLOSE_KEPT_PAGE"
        const val ACTION_CANCEL = "com.pelberio.mika.task.CANCEL"
        const val ACTION_ANSWER = "com.pelberio.mika.task.ANSWER"

        const val ACTION_ENQUEUE_FOLLOWUP = "com.pelberio.mika.task.ENQUEUE_FOLLOWUP"
        const val ACTION_DRAIN_FOLLOWUPS = "com.pelberio.mika.task.DRAIN_FOLLOWUPS"
        private const val EXTRA_ANSWER = "answer"
        private const val KEY_REPLY = "reply"

        // Which run an intent addresses; without it the shown run is meant.
        const val EXTRA_RUN = "com.pelberio.mika.task.RUN"

        // Which wait a takeover action answers.
        const val EXTRA_WAIT_KEY = "com.pelberio.mika.task.WAIT_KEY"

        const val ACTION_START_MCP = "com.pelberio.mika.task.START_MCP"
        const val ACTION_CANCEL_MCP = "com.pelberio.mika.task.CANCEL_MCP"
        private const val EXTRA_MCP_ID = "mcp_id"
        private const val EXTRA_ATTENDANCE = "attendance"

        /**
         * Channel ids. ensureChannels deletes OLD_CHANNEL_RESULT each time it runs and creates the
         * three current channels.
         */
        const val CHANNEL_ATTENTION = "task_attention"
        const val CHANNEL_PROGRESS = "task_progress"
        const val CHANNEL_RESULT = "task_result_v2"
        const val OLD_CHANNEL_RESULT = "task_result"

        /**
         * ID_KEPT (4) matches none of the per-slot bases 1 to 3, so for slot 0 it cannot collide
         * with progress, result or attention ids.
         */
        private const val ID_KEPT = 4
        private const val REQUEST_CLOSE_KEPT = 99

        /**
         * For example, slot 2 uses progress 201, result 202 and attention 203, with request codes
         * also between 200 and 299.
         */
        private const val SLOT_STRIDE = 100
        private const val ID_PROGRESS = 1
        const val ID_RESULT = 2
        private const val ID_ATTENTION = 3

        /**
         * Both timeouts are 15 × 60 × 1000 = 900,000 ms, so INPUT_TIMEOUT_MINUTES is 15.
         */
        const val CONFIRM_TIMEOUT_MS = 15L * 60L * 1000L
        const val INPUT_TIMEOUT_MS = 15L * 60L * 1000L
        const val INPUT_TIMEOUT_MINUTES = INPUT_TIMEOUT_MS / 60_000L

        /**
         * Shared by every caller in the process, which advances it through nextResultId.
         */
        private val resultCount = AtomicInteger()
        private const val TAG = "MikaTask"

        /**
         * Progress is low importance, while results and attention are high.
         */
        internal val CHANNEL_IMPORTANCE: Map<String, Int> = mapOf(
            CHANNEL_PROGRESS to NotificationManager.IMPORTANCE_LOW,
            CHANNEL_RESULT to NotificationManager.IMPORTANCE_HIGH,
            CHANNEL_ATTENTION to NotificationManager.IMPORTANCE_HIGH,
        )

        // Result notifications cycle through their own id range.
        private const val ID_RESULT_FIRST = 10_000
        /**
         * With ID_RESULT_FIRST, result ids run from 10,000 to 10,999.
         */
        private const val RESULT_IDS = 1_000

        /**
         * Called from onCreate before anything is posted. Names come from tr, so each call uses
         * the current language.
         */
        internal fun ensureChannels(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            val names = mapOf(
                CHANNEL_PROGRESS to tr(R.string.channel_progress),
                CHANNEL_RESULT to tr(R.string.channel_result),
                CHANNEL_ATTENTION to tr(R.string.channel_attention),
            )
            manager.deleteNotificationChannel(OLD_CHANNEL_RESULT)
            for ((id, importance) in CHANNEL_IMPORTANCE) {
                manager.createNotificationChannel(
                    NotificationChannel(id, names.getValue(id), importance),
                )
            }
        }

        /**
         * The thread id's hashCode is the request code, so each conversation keeps its own
         * PendingIntent and its extra is not overwritten. Without a thread id, the request code is
         * 0.
         */
        internal fun openApp(context: Context, threadId: String? = null): PendingIntent =
            PendingIntent.getActivity(
                context,
                if (threadId != null) threadId.hashCode() else 0,
                openAppIntent(context, threadId),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        /**
         * SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of stacking
         * another one. The conversation to open travels in "open_conversation".
         */
        internal fun openAppIntent(context: Context, threadId: String? = null): Intent =
            Intent(context, MainActivity::class.java)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP,
                ).also { intent ->
                    if (threadId != null) {
                        intent.putExtra("open_conversation", threadId)
                    }
                }

        /**
         * For example, when the counter reads 1,234, the id is 1,234 % 1,000 + 10,000 = 10,234.
         * After 1,000 results, ids repeat and replace older notifications.
         */
        internal fun nextResultId(): Int = resultCount.getAndIncrement() % RESULT_IDS + ID_RESULT_FIRST

        /**
         * Results are posted under the id the caller supplies, while notices take the next id in
         * the cycle. Every delivery type returns Delivered, including those that post nothing.
         */
        internal fun notifyDelivery(context: Context, delivery: Delivery, resultId: Int): SendOutcome {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            when (delivery) {
                is Delivery.Result -> manager.notify(
                    resultId,
                    Notification.Builder(context, CHANNEL_RESULT)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(delivery.title)
                        .setContentText(delivery.text)
                        .setStyle(Notification.BigTextStyle().bigText(delivery.text))
                        .setContentIntent(openApp(context, delivery.threadId))
                        .setAutoCancel(true)
                        .build(),
                )
                is Delivery.Notice -> manager.notify(
                    nextResultId(),
                    Notification.Builder(context, CHANNEL_RESULT)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(delivery.text)
                        .setContentIntent(openApp(context, delivery.threadId))
                        .setAutoCancel(true)
                        .build(),
                )
                // These post no notification of their own here.
                is Delivery.Ask, is Delivery.Progress,
                is Delivery.Image,
                -> Unit
            }
            return SendOutcome.Delivered
        }

        /**
         * These getters call tr on every access, so they follow the current language.
         */
        private val TAKEOVER_QUEUED: String
            get() = tr(R.string.task_takeover_queued)

        val TOO_OLD: String
            get() = tr(R.string.task_too_old)

        internal val PREPARING: String
            get() = tr(R.string.runtime_preparing)

        val SHELL_DIED: String
            get() = tr(R.string.task_shell_died)

        /**
         * Runs may publish only while their state is active.
         */
        internal fun loopMayPublish(state: TaskState): Boolean = state.isActive()

        /** Whether [state] is a live state: running, held or waiting. */
        fun isActive(state: TaskState): Boolean = state.isActive()

        /**
         * Goes through startForegroundService; begin or startNew then reaches startForeground
         * through keepForeground, startInForeground or onRunEnded. Does nothing while quitting.
         */
        fun start(context: Context, goal: String, conversationId: String? = null, messageId: String? = null) {
            if (FeatureFlags.get(context).quitRequested()) return
            val calm = Intent(context, TaskService::class.java).setAction(ACTION_START).putExtra(EXTRA_GOAL, goal)
            if (conversationId != null) calm.putExtra(EXTRA_CONVERSATION, conversationId)
            if (messageId != null) calm.putExtra(EXTRA_MESSAGE_ID, messageId)
            context.startForegroundService(calm)
        }

        /**
         * Writes the item to the durable queue first. It returns false when the text is blank, the
         * app is quitting, the context is not MikaApp or the queue refuses the item. It returns
         * true even when starting the service fails.
         */
        fun enqueueFollowUp(
            context: Context,
            conversationId: String,
            messageId: String,
            text: String,
            source: QueuedSource = QueuedSource.Explicit,
            startIfIdle: Boolean = true,
        ): Boolean {
            if (text.isBlank() || FeatureFlags.get(context).quitRequested()) return false
            val app = context.applicationContext as? MikaApp ?: return false
            val durable = QueuedFollowUp(
                messageId, conversationId, text, System.currentTimeMillis(), source,
            )
            if (!app.followUpQueue.add(durable)) return false
            if (startIfIdle) {
                // startService can throw, for example when the app may not start services from the
                // background. The item stays in the durable queue in that case.
                runCatching {
                    context.startService(
                        Intent(context, TaskService::class.java)
                            .setAction(ACTION_ENQUEUE_FOLLOWUP)
                            .putExtra(EXTRA_GOAL, text)
                            .putExtra(EXTRA_CONVERSATION, conversationId)
                            .putExtra(EXTRA_MESSAGE_ID, messageId)
                            .putExtra(EXTRA_SOURCE, source.name),
                    )
                }
            }
            return true
        }

        /**
         * Does nothing unless the durable queue holds something for this conversation.
         */
        fun drainFollowUps(context: Context, conversationId: String) {
            if (FeatureFlags.get(context).quitRequested()) return
            val app = context.applicationContext as? MikaApp ?: return
            if (!app.followUpQueue.contains(conversationId)) return
            runCatching {
                context.startService(
                    Intent(context, TaskService::class.java)
                        .setAction(ACTION_DRAIN_FOLLOWUPS)
                        .putExtra(EXTRA_CONVERSATION, conversationId),
                )
            }
        }

        /**
         * With a check goal, the run executes the check and carries the real goal and the
         * condition as extras. For example, a check goal plus goal G starts the check with G as
         * its action goal. Without a check goal, G runs directly with no action goal.
         */
        fun startTrigger(
            context: Context,
            goal: String,
            threadId: String,
            windowKey: String,
            checkGoal: String? = null,
            condition: String? = null,
        ) {
            if (FeatureFlags.get(context).quitRequested()) return
            // With a check goal the run checks first and carries the action goal along.
            val checking = checkGoal != null
            val calm = Intent(context, TaskService::class.java)
                .setAction(ACTION_START_TRIGGER)
                .putExtra(EXTRA_GOAL, checkGoal ?: goal)
                .putExtra(EXTRA_CONVERSATION, threadId)
                .putExtra(EXTRA_TRIGGER_KEY, windowKey)
                .putExtra(EXTRA_TRIGGER_THREAD, threadId)
            if (checking) {
                calm.putExtra(EXTRA_TRIGGER_ACTION, goal)
                    .putExtra(EXTRA_TRIGGER_CONDITION, condition)
            }

            context.startForegroundService(calm)
        }

        /**
         * The peer's thread id doubles as the conversation id.
         */
        fun startChannel(context: Context, peer: ChannelPeer, messageId: String, goal: String) {
            if (FeatureFlags.get(context).quitRequested()) return
            context.startForegroundService(
                Intent(context, TaskService::class.java)
                    .setAction(ACTION_START_CHANNEL)
                    .putExtra(EXTRA_GOAL, goal)
                    .putExtra(EXTRA_CONVERSATION, peer.threadId)
                    .putExtra(EXTRA_CHANNEL_ID, peer.channelId)
                    .putExtra(EXTRA_PEER_ID, peer.peerId)
                    .putExtra(EXTRA_CHANNEL_MESSAGE_ID, messageId),
            )
        }

        /**
         * Attendance is sent by name and matched back in onStartCommand.
         */
        fun startMcp(context: Context, goal: String, conversation: String, externalId: String, attendance: Attendance) {
            if (FeatureFlags.get(context).quitRequested()) return
            context.startForegroundService(
                Intent(context, TaskService::class.java)
                    .setAction(ACTION_START_MCP)
                    .putExtra(EXTRA_GOAL, goal)
                    .putExtra(EXTRA_CONVERSATION, conversation)
                    .putExtra(EXTRA_MCP_ID, externalId)
                    .putExtra(EXTRA_ATTENDANCE, attendance.name),
            )
        }

        // Only sent while a run with this external id exists.
        fun cancelMcp(context: Context, externalId: String) {
            // Checks against the published run list, which publishRuns fills from center.
            val taskState = (context.applicationContext as MikaApp).taskState
            val live = taskState.runs.value.any { it.mcpExternalId == externalId }
            if (!live) return
            context.startService(
                Intent(context, TaskService::class.java)
                    .setAction(ACTION_CANCEL_MCP)
                    .putExtra(EXTRA_MCP_ID, externalId),
            )
        }

        /**
         * The run-addressed helpers all go through send, which does nothing once the run is no
         * longer active.
         */
        fun cancel(context: Context, runKey: String? = null) = send(context, ACTION_CANCEL, null, runKey)

        /** The published run of [conversationId], or null. */
        private fun runIn(context: Context, conversationId: String): TaskRun? =
            (context.applicationContext as MikaApp).taskState.runs.value.firstOrNull { it.conversationId == conversationId }

        /** Steers the run of [conversationId] with [text]; nothing happens without a run. */
        fun steer(context: Context, conversationId: String, messageId: String, text: String) {
            runIn(context, conversationId)?.steer(text, messageId)
        }

        /** Takes back steer [messageId]; false when no run still holds it. */
        fun withdrawSteer(context: Context, conversationId: String, messageId: String): Boolean =
            runIn(context, conversationId)?.withdrawSteer(messageId) ?: false

        /** Gives the run with [runKey] its sound back. */
        fun unmute(context: Context, runKey: String) {
            (context.applicationContext as MikaApp).taskState.run(runKey)?.unmute()
        }

        fun resume(context: Context, runKey: String? = null) = send(context, ACTION_RESUME, null, runKey)

        fun takeOver(context: Context, waitKey: Int? = null, runKey: String? = null) =
            send(context, ACTION_TAKE_OVER, waitKey, runKey)

        fun handBack(context: Context, waitKey: Int? = null, runKey: String? = null) =
            send(context, ACTION_HAND_BACK, waitKey, runKey)

        fun finishedMyself(context: Context, waitKey: Int? = null, runKey: String? = null) =
            send(context, ACTION_FINISHED_MYSELF, waitKey, runKey)

        fun skip(context: Context, waitKey: Int? = null, runKey: String? = null) =
            send(context, ACTION_SKIP, waitKey, runKey)

        fun putAside(context: Context, waitKey: Int? = null, runKey: String? = null) =
            send(context, ACTION_PUT_ASIDE, waitKey, runKey)

        /**
         * An answer to a run that is no longer active is not sent at all.
         */
        fun answer(context: Context, text: String, runKey: String? = null) {
            if (!stateFor(context, runKey).isActive()) return
            context.startService(
                Intent(context, TaskService::class.java)
                    .setAction(ACTION_ANSWER).putExtra(EXTRA_ANSWER, text)
                    .let { if (runKey != null) it.putExtra(EXTRA_RUN, runKey) else it },
            )
        }

        fun approve(context: Context, key: Int, runKey: String? = null) =
            confirm(context, ACTION_APPROVE, key, runKey)

        fun decline(context: Context, key: Int, runKey: String? = null) =
            confirm(context, ACTION_DECLINE, key, runKey)

        /**
         * The confirmation request key always travels, so onStartCommand passes it on and never
         * null.
         */
        private fun confirm(
            context: Context,
            action: String,
            key: Int,
            runKey: String?,
        ) {
            if (!stateFor(context, runKey).isActive()) return
            context.startService(
                Intent(context, TaskService::class.java)
                    .setAction(action)
                    .putExtra(EXTRA_CONFIRMATION_REQUEST, key)
                    .let { if (runKey != null) it.putExtra(EXTRA_RUN, runKey) else it },
            )
        }

        // The named run's state, Idle if it is gone, or the shown state when no run is named.
        private fun stateFor(context: Context, runKey: String?): TaskState {
            val state = (context.applicationContext as MikaApp).taskState
            if (runKey != null) {
                // A run key that is no longer published gives Idle, so send and confirm skip it.
                return state.runs.value.firstOrNull { it.key == runKey }?.state?.value ?: TaskState.Idle
            }
            return state.state.value
        }

        // Only sent while the addressed run is still active.
        private fun send(context: Context, action: String, waitKey: Int?, runKey: String?) {
            if (!stateFor(context, runKey).isActive()) return
            context.startService(
                Intent(context, TaskService::class.java).setAction(action)
                    .let { if (waitKey != null) it.putExtra(EXTRA_WAIT_KEY, waitKey) else it }
                    .let { if (runKey != null) it.putExtra(EXTRA_RUN, runKey) else it },
            )
        }

        /**
         * Idle and the three end states are inactive. Running, Held and every Waiting state count
         * as active.
         */
        internal fun TaskState.isActive(): Boolean = when (this) {
            TaskState.Idle, is TaskState.Succeeded, is TaskState.Failed, TaskState.Cancelled -> false
            else -> true
        }

        // Title and body text for a state, as shown in notifications.
        internal fun describe(state: TaskState, appLabel: (String) -> String = { it }): Pair<String, String> = when (state) {
            // Idle has a title but empty body text.
            TaskState.Idle -> tr(R.string.app_name) to ""
            is TaskState.Running -> {
                val progress = state.progress?.let(StatusCopy::progress)
                // Progress text, when present, wins. At step 0 the note is shown alone. Otherwise
                // the step line is used with trailing colons and spaces trimmed, so an empty note
                // leaves no dangling separator.
                tr(R.string.task_running) to (progress ?: if (state.step == 0) {
                    state.note
                } else {
                    tr(R.string.task_step_note, state.step, state.note).trimEnd(':', ' ')
                })
            }
            is TaskState.Held -> when (state.reason) {
                // The locked gate has its own fixed text. Other held reasons are sorted by queued
                // first, then resumable, with the reason's own explanation as body.
                TaskGate.LOCKED ->
                    tr(R.string.task_wait_unlock) to tr(R.string.task_wait_unlock_body)

                else ->
                    when {
                        state.reason.queued ->
                            tr(R.string.chat_queued) to state.reason.why

                        state.reason.resumable ->
                            tr(R.string.chat_paused) to state.reason.why

                        else ->
                            tr(R.string.chat_waiting_for_you) to state.reason.why
                    }
            }
            is TaskState.WaitingTakeover -> tr(R.string.takeover_title) to state.message
            is TaskState.WaitingInput ->
                tr(R.string.input_title) to state.prompt

            is TaskState.WaitingConfirmation ->
                ConfirmationCopy.title(state.request) to
                    ConfirmationCopy.body(state.request, appLabel(state.request.app))

            is TaskState.Succeeded -> if (!state.doubtful) {
                // A doubtful success puts its reason line, when there is one, above the answer.
                tr(R.string.task_done) to state.answer
            } else {
                val reason = state.note?.let { tr(R.string.task_reason, it) + "\n" }.orEmpty()
                tr(R.string.chat_unverified) to (reason + state.answer)
            }

            is TaskState.Failed -> tr(R.string.task_not_done) to state.reason
            // Cancelled uses fixed title and body text.
            TaskState.Cancelled -> tr(R.string.task_stopped) to tr(R.string.task_stopped_body)
        }
    }
}
