/*
 * Acts as the process-wide composition root: this Application builds the app's long-lived runtimes
 * and file-backed stores and wires them to each other, mostly through lazy properties that are
 * created on first read. Each component receives either `this` (through the Owner interfaces it
 * implements) or lambdas that read other members at call time. Persistent state lives in separate
 * files and directories under filesDir. Background work runs in one SupervisorJob scope, so one
 * failing launch does not cancel the others. onCreate fixes the startup order, and resumeAfterQuit
 * restarts the background pieces that onCreate skipped when the user had asked to quit.
 */
package com.pelberio.mika

import android.app.Application
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import com.pelberio.mika.about.UpdateChecker
import com.pelberio.mika.calls.AndroidPhoneCallPort
import com.pelberio.mika.calls.CallRuntime
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.phone.setup.RestoreWishSync
import com.pelberio.mika.cap.sandbox.RuntimePreparer
import com.pelberio.mika.cap.sandbox.SandboxDirs
import com.pelberio.mika.cap.sandbox.SandboxOwner
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.cap.sandbox.ShareExporter
import com.pelberio.mika.cap.sandbox.SkillsSync
import com.pelberio.mika.cap.web.PageKeeper
import com.pelberio.mika.cap.web.SiteRegistry
import com.pelberio.mika.cap.web.TabBudget
import com.pelberio.mika.cap.web.WebFiles
import com.pelberio.mika.cap.web.WebOwner
import com.pelberio.mika.cap.web.WebProxy
import com.pelberio.mika.cap.web.cdp.WebDevtools
import com.pelberio.mika.capsule.AppForeground
import com.pelberio.mika.capsule.CapsuleController
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.chat.AndroidBranchWorkspace
import com.pelberio.mika.chat.AttachFilesProvider
import com.pelberio.mika.chat.ConversationDeleter
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.chat.SharedDraftStore
import com.pelberio.mika.chat.UserScreenFiles
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.cap.mcp.McpStdioLauncher
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.cap.web.KeptPageClose
import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.core.remote.RemoteTaskService
import com.pelberio.mika.core.run.Outbox
import com.pelberio.mika.core.usage.UsageLedger
import com.pelberio.mika.core.workspace.SandboxTree
import com.pelberio.mika.device.AndroidDeviceAccess
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.i18n.ResourceTexts
import com.pelberio.mika.i18n.UiText
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.mcp.McpRuntime
import com.pelberio.mika.memory.AppLearningActions
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.personal.PersonalRuntime
import com.pelberio.mika.record.DetailedTraces
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.replay.FileRouteStore
import com.pelberio.mika.self.SelfUi
import com.pelberio.mika.settings.AppAccessStore
import com.pelberio.mika.settings.ApprovalControl
import com.pelberio.mika.settings.ApprovalStore
import com.pelberio.mika.settings.ChatGptSignInService
import com.pelberio.mika.settings.ChatGptSignIns
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.KeystoreKeyCipher
import com.pelberio.mika.settings.McpServerStore
import com.pelberio.mika.settings.McpSettings
import com.pelberio.mika.settings.McpUsbSettings
import com.pelberio.mika.settings.NetProxyStore
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.RecommendedTaskStore
import com.pelberio.mika.settings.RelaySettings
import com.pelberio.mika.task.FileChildRunStore
import com.pelberio.mika.task.FileFollowUpQueueStore
import com.pelberio.mika.task.FileOutboxStore
import com.pelberio.mika.task.FileRunStateStore
import com.pelberio.mika.task.FollowUpQueue
import com.pelberio.mika.task.LocalChannel
import com.pelberio.mika.task.PhoneHistory
import com.pelberio.mika.task.RemoteTaskHub
import com.pelberio.mika.task.ResourceScheduler
import com.pelberio.mika.task.RunRecovery
import com.pelberio.mika.task.TaskCenterState
import com.pelberio.mika.task.TaskEnvironment
import com.pelberio.mika.task.TaskRecovery
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.task.TriggerOutcomes
import com.pelberio.mika.task.TriggerRuntime
import com.pelberio.mika.teach.TeachRuntime
import com.pelberio.mika.terminal.TerminalHub
import com.pelberio.mika.ui.ChatCopy
import com.pelberio.mika.ui.ChatViewModel
import com.pelberio.mika.ui.TaskActions
import kotlinx.coroutines.withContext
import com.pelberio.mika.ui.PendingAttachment
import com.pelberio.mika.cap.sandbox.Attachments
import android.provider.OpenableColumns
import android.net.Uri
import com.pelberio.mika.ui.ToolLabels
import com.pelberio.mika.voice.SpeechSettings
import com.pelberio.mika.voice.VoiceInput
import com.pelberio.mika.wechat.WechatRuntime
import com.pelberio.mika.wechat.WechatStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.launch
import java.io.File

/**
 * The override members below satisfy the Owner interfaces listed here, so components constructed
 * with `this` reach them through the application object.
 */
class MikaApp : Application(), WebOwner, SandboxOwner, TaskEnvironment.Owner,
    PhoneServices.Owner, MemoryRuntime.Owner, ProviderStore.Owner, FileRouteStore.Owner,
    TaskRecovery.Owner {

    /** 应用级协程作用域，生命周期同进程。 */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** 手机控制服务（见 PhoneServices）。 */
    override val phone: PhoneServices by lazy { PhoneServices(this) }

    /** 网页 DevTools 通道（见 com.pelberio.mika.cap.web.cdp.WebDevtools）。 */
    override val webDevtools: WebDevtools by lazy { WebDevtools(phone.hub::runShell) }

    /** 共享资源调度：标签页预算与接管队列。 */
    val resourceScheduler: ResourceScheduler = ResourceScheduler()

    /** 详细运行轨迹（见 com.pelberio.mika.record.DetailedTraces）。 */
    val detailedTraces: DetailedTraces by lazy { DetailedTraces(this) }

    /** 远程任务中枢（见 com.pelberio.mika.task.RemoteTaskHub）。 */
    val remoteTasks: RemoteTaskHub by lazy { RemoteTaskHub(this) }

    /** 通话运行时（见 com.pelberio.mika.calls.CallRuntime）。 */
    val calls: CallRuntime by lazy { CallRuntime(this) }

    /** 基于 [calls] 的通话端口。 */
    val callPort: AndroidPhoneCallPort by lazy { AndroidPhoneCallPort(calls) }

    /** 微信运行时；账号数据存放在 wechat 目录，用密钥库加密。 */
    val wechat: WechatRuntime by lazy {
        // Each KeystoreKeyCipher in this class gets its own alias string: one for WeChat accounts,
        // the MCP token, the relay and the MCP servers.
        WechatRuntime(this, WechatStore(File(filesDir, "wechat"), KeystoreKeyCipher("mika-wechat-account")))
    }

    /** 设备访问：按需取当前的 shell。 */
    val deviceAccess: AndroidDeviceAccess by lazy { AndroidDeviceAccess(this) { phone.hub.shell.value } }

    /** MCP 运行时：设置、USB 设置、远程中继与历史记录的组合点。 */
    val mcp: McpRuntime by lazy {
        // McpSettings, McpUsbSettings and RelaySettings all keep their files in this one settings
        // directory, which McpServerStore also uses.
        val settingsDir = File(filesDir, "settings")
        val settings = McpSettings(settingsDir, KeystoreKeyCipher("mika-mcp-token"))
        // The enabled flag and the remote task list are read through lambdas, so every history
        // query sees the current setting and calls remoteTasks.list(100) at that moment rather
        // than using values captured here.
        val history = PhoneHistory(conversations, RunStore(this), detailedTraces.store,
            { settings.historyEnabled.value }, { remoteTasks.list(100) })
        // Reading mcp for the first time forces conversations, detailedTraces, remoteTasks,
        // deviceAccess and callPort (and through it calls) to be built first, because each is a
        // lazy value. The USB path lambda yields null when getExternalFilesDir returns null.
        McpRuntime(this, settings,
            McpUsbSettings(settingsDir,
                // 开机计数用于区分每次开机；没有时为 "null"。
                { "${Settings.Global.getString(contentResolver, "boot_count")}" },
                { getExternalFilesDir(null)?.let { File(it, "mcp-usb.json") } },
                onEnabledChange = remoteTasks::usbChanged),
            remoteTasks, deviceAccess,
            RelaySettings(settingsDir, KeystoreKeyCipher("mika-remote-relay")),
            history, callPort)
    }

    /** 子运行记录（children-v3.json）。 */
    val childRuns: FileChildRunStore by lazy { FileChildRunStore(File(filesDir, "children-v3.json")) }

    /** 已配置的 MCP 服务器；令牌用密钥库加密。 */
    val mcpServers: McpServerStore by lazy {
        // The stdio launcher reaches sandboxState only when a server is actually launched, so
        // building this store does not create the sandbox state.
        McpServerStore(File(filesDir, "settings"), KeystoreKeyCipher("mika-mcp-servers"),
            launcher = McpStdioLauncher { spec -> sandboxState.launchStdio(spec) })
    }

    /**
     * A getter, not a stored field: every read returns the scheduler's tabBudget, the same one
     * that pageKeeper is built with.
     */
    override val tabBudget: TabBudget get() = resourceScheduler.tabBudget

    /** 保活页面池（见 PageKeeper）；属于某次运行的页面关闭时，在后台通知该运行。 */
    override val pageKeeper: PageKeeper by lazy {
        // Pages with no runId are ignored on close. For a page that has one, tasks.pageClosed runs
        // on IO in the app scope, so the close callback returns without waiting for it.
        PageKeeper(this, tabBudget).apply { onClosed = { p, reason -> p.runId?.let { runId ->
            scope.launch(Dispatchers.IO) { tasks.pageClosed(runId, p, reason) }
        } } }
    }

    /** 长期记忆运行时（见 com.pelberio.mika.memory）。 */
    override val memory: MemoryRuntime by lazy { MemoryRuntime(this) }

    /** 调用量账本（usage-v1.json）。 */
    val usage: UsageLedger by lazy { UsageLedger(File(filesDir, "usage-v1.json")) }

    /** 供应商仓库；上游调用量记入 [usage]。 */
    override val providers: ProviderStore by lazy {
        // usage::updatePrices is passed as onChange, so the ledger's prices follow whatever the
        // provider store reports.
        ProviderStore.create(this, usage, userAgent = "Mika/${BuildConfig.VERSION_NAME}",
            onChange = usage::updatePrices)
    }

    /** 朗读/听写设置（见 com.pelberio.mika.voice.SpeechSettings）。 */
    val speech: SpeechSettings by lazy { SpeechSettings.get(this) }

    /** 语音输入（见 com.pelberio.mika.voice.VoiceInput）。 */
    val voice: VoiceInput by lazy { VoiceInput(this, speech, providers) }

    /** 账号登录 ChatGPT 的登录态（见 com.pelberio.mika.settings.ChatGptSignIns）。 */
    val chatGptSignIn: ChatGptSignIns by lazy {
        // Sign-in state shares the app scope. The service is started only when ChatGptSignIns
        // invokes the start lambda, and problems it reports are logged as warnings under the
        // MikaChatGpt tag.
        ChatGptSignIns(scope, { ChatGptSignInService.start(this) },
            log = { msg, e -> Log.w("MikaChatGpt", msg, e) })
    }

    /** 分享路由（见 com.pelberio.mika.replay.FileRouteStore）。 */
    override val routes: FileRouteStore by lazy { FileRouteStore.create(this) }

    /** 启动时把上次可能仍被占用的共享资源恢复到清楚的状态。 */
    override val taskRecovery: TaskRecovery by lazy { TaskRecovery(this, sharedShell = phone.sharedShell) }

    /** 每个后台运行的持久化记录。 */
    val runStore: com.pelberio.mika.core.run.RunStore by lazy { FileRunStateStore(File(filesDir, "runs-v3.json")) }

    /** 未送达的结果，持久化在 outbox-v3.json。 */
    val outbox: Outbox by lazy { Outbox(FileOutboxStore(File(filesDir, "outbox-v3.json"))) }
    /** 补充输入队列（followups-v1.json）。 */
    val followUpQueue: FollowUpQueue by lazy { FollowUpQueue(FileFollowUpQueueStore(File(filesDir, "followups-v1.json"))) }
    /** 恢复被进程重启中断的运行；"local" 走本地通道，其余按 id 找微信通道。 */
    val runRecovery: RunRecovery by lazy {
        // The local channel hands a recovered result back to the main conversation store.
        val local = LocalChannel { request, result -> conversations.deliver(request, result) }
        // The labels are built from knownTools() and passed to RunRecovery as its tool-name
        // lookup.
        val labels = ToolLabels(knownTools())
        // runStore here is the core.run store backed by runs-v3.json, while
        // RunStore(this).reader() comes from the separate record package. Any channel id other
        // than "local" is resolved through wechat.channelFor, and trigger outcomes are recorded
        // through TriggerRuntime.
        RunRecovery(runStore, outbox, { id -> if (id == "local") local else wechat.channelFor(id) },
            TriggerOutcomes { triggerId, outcome -> TriggerRuntime.recordOutcome(this, triggerId, outcome) },
            conversations, scope, RunStore(this).reader(), labels::label, { ConfirmationNotifier.appLabel(this, it) })
    }

    /** 网站登记表（见 com.pelberio.mika.cap.web.SiteRegistry）。 */
    override val webSites: SiteRegistry by lazy { SiteRegistry(File(filesDir, "web")) }

    /** 沙盒工作区树（见 com.pelberio.mika.core.workspace.SandboxTree）。 */
    override val sandboxTree: SandboxTree = SandboxTree()

    /** 任务环境（见 com.pelberio.mika.task.TaskEnvironment）。 */
    override val tasks: TaskEnvironment = TaskEnvironment()

    /** 沙盒状态（见 com.pelberio.mika.cap.sandbox.SandboxState）。 */
    override val sandboxState: SandboxState by lazy { SandboxState(this) }

    /** 主聊天对话仓库（见 com.pelberio.mika.chat.ConversationStore）。 */
    val conversations: ConversationStore by lazy { ConversationStore(this) }

    /** 分享草稿与暂存图片（shared-drafts 目录）。 */
    val sharedDrafts by lazy { SharedDraftStore(File(filesDir, "shared-drafts")) }

    /** 用户终端（见 com.pelberio.mika.terminal）。 */
    val terminals: TerminalHub by lazy { TerminalHub(this, conversations) }

    /**
     * 删除主聊天对话：取消该会话的任务，拆掉绑定到它的触发器，
     * 远程任务会话还要让远程任务中枢忘掉它。
     */
    val conversationDeleter: ConversationDeleter by lazy {
        // cancelRunsFor takes a snapshot of taskState.runs.value and cancels each run whose
        // conversationId matches, via TaskService keyed by run key. onConversationGone acts only
        // for ids that RemoteTaskService recognizes as remote task conversations.
        ConversationDeleter(conversations,
            activeConversations = taskState.activeConversations,
            cancelRunsFor = { threadId -> taskState.runs.value
                .filter { it.conversationId == threadId }
                .forEach { TaskService.cancel(this, it.key) } },
            // 绑定到该会话的触发器 id。
            schedulesFor = { threadId -> TriggerRuntime.list(this)
                .filter { it.threadId == threadId }
                .map { it.id } },
            closeTerminals = { threadId -> terminals.close(threadId) },
            onConversationGone = { threadId ->
                if (RemoteTaskService.isConversation(threadId)) remoteTasks.forget(threadId)
            })
    }

    /** 用户屏幕文件（见 com.pelberio.mika.chat.UserScreenFiles）。 */
    val userScreens: UserScreenFiles by lazy { UserScreenFiles(this) }

    /** 动作审批规则表（见 com.pelberio.mika.settings.ApprovalStore）。 */
    val approvals: ApprovalStore by lazy { ApprovalStore(File(filesDir, "approvals.json")) }

    /** 每个应用自己的访问规则。 */
    val appAccess: AppAccessStore by lazy { AppAccessStore(File(filesDir, "app-access.json")) }

    /** 推荐任务的存储。 */
    val recommendedTasks: RecommendedTaskStore by lazy { RecommendedTaskStore(File(filesDir, "recommended-tasks.json")) }

    /** 审批控制（见 com.pelberio.mika.settings.ApprovalControl）。 */
    val approvalControl: ApprovalControl by lazy { ApprovalControl(approvals) }

    /** 任务中心状态（见 com.pelberio.mika.task.TaskCenterState）。 */
    val taskState: TaskCenterState = TaskCenterState()

    /** 个人运行时（见 com.pelberio.mika.personal.PersonalRuntime）。 */
    val personal: PersonalRuntime by lazy { PersonalRuntime(this) }

    /** 应用前台状态，通过 Activity 生命周期回调更新（见 com.pelberio.mika.capsule.AppForeground）。 */
    val foreground: AppForeground = AppForeground()

    /** 见 com.pelberio.mika.self.SelfUi。 */
    val selfUi: SelfUi = SelfUi()

    /** 版本查询（见 com.pelberio.mika.about.UpdateChecker）。 */
    val updates: UpdateChecker by lazy {
        // Update state is cached in update-v1.json, and the device's supported ABIs are handed
        // over so the checker can compare against them.
        UpdateChecker(File(filesDir, "update-v1.json"),
            currentVersion = BuildConfig.VERSION_NAME,
            releaseApi = getSharedPreferences("updates", MODE_PRIVATE).getString("release_api", null) ?: UpdateChecker.RELEASE_API,
            supportedAbis = Build.SUPPORTED_ABIS.toList())
    }

    /** 安装器（见 com.pelberio.mika.about.ApkUpdater）。 */
    internal val apkUpdater: com.pelberio.mika.about.ApkUpdater by lazy { com.pelberio.mika.about.ApkUpdater(this) }

    /** 自动更新（见 com.pelberio.mika.about.AutomaticUpdates）。 */
    internal val automaticUpdates: com.pelberio.mika.about.AutomaticUpdates by lazy {
        // This is the same apkUpdater instance that onCreate calls to drop installed packages.
        com.pelberio.mika.about.AutomaticUpdates(this, apkUpdater)
    }

    /** 胶囊控制器（见 com.pelberio.mika.capsule.CapsuleController）。 */
    val capsule: CapsuleController by lazy {
        // The capsule shares the takeover queue with resourceScheduler; onCreate starts it only
        // after forcing the capsule mode to Off.
        CapsuleController(this, taskState, foreground, resourceScheduler.takeoverQueue)
    }

    /** 聊天主状态（见 com.pelberio.mika.ui.ChatViewModel）。 */
    val chat: ChatViewModel by lazy { ChatViewModel(
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
        takeoverStage = taskState.takeoverStage,
        actions = object : TaskActions {
            // Inside the object expression a plain `this` would be the TaskActions object, so the
            // application is named explicitly as the context.
            private fun key(id: String) = taskState.runs.value.firstOrNull { it.conversationId == id }?.key
            override fun start(goal: String, conversationId: String) = TaskService.start(this@MikaApp, goal, conversationId)
            override fun steer(conversationId: String, messageId: String, text: String) =
                TaskService.steer(this@MikaApp, conversationId, messageId, text)
            override fun withdrawSteer(conversationId: String, messageId: String) =
                TaskService.withdrawSteer(this@MikaApp, conversationId, messageId)
            override fun enqueueFollowUp(conversationId: String, messageId: String, text: String, startIfIdle: Boolean) =
                TaskService.enqueueFollowUp(this@MikaApp, conversationId, messageId, text, startIfIdle = startIfIdle)
            override fun cancelFollowUp(conversationId: String, messageId: String) =
                followUpQueue.remove(messageId)
            override fun drainFollowUps(conversationId: String) = TaskService.drainFollowUps(this@MikaApp, conversationId)
            override fun show(conversationId: String) { key(conversationId)?.let { taskState.show(it) } }
            override fun unmuteIn(conversationId: String) { key(conversationId)?.let { TaskService.unmute(this@MikaApp, it) } }
            override fun cancel() = TaskService.cancel(this@MikaApp)
            override fun cancelIn(conversationId: String) { key(conversationId)?.let { TaskService.cancel(this@MikaApp, it) } }
            override fun resume() = TaskService.resume(this@MikaApp)
            override fun resumeIn(conversationId: String) { key(conversationId)?.let { TaskService.resume(this@MikaApp, it) } }
            override fun takeOver() = TaskService.takeOver(this@MikaApp)
            override fun takeOverIn(conversationId: String) { key(conversationId)?.let { TaskService.takeOver(this@MikaApp, runKey = it) } }
            override fun handBack() = TaskService.handBack(this@MikaApp)
            override fun handBackIn(conversationId: String) { key(conversationId)?.let { TaskService.handBack(this@MikaApp, runKey = it) } }
            override fun finishedMyself() = TaskService.finishedMyself(this@MikaApp)
            override fun finishedMyselfIn(conversationId: String) { key(conversationId)?.let { TaskService.finishedMyself(this@MikaApp, runKey = it) } }
            override fun skip() = TaskService.skip(this@MikaApp)
            override fun skipIn(conversationId: String) { key(conversationId)?.let { TaskService.skip(this@MikaApp, runKey = it) } }
            override fun answer(text: String) = TaskService.answer(this@MikaApp, text)
            override fun answerIn(conversationId: String, text: String) { key(conversationId)?.let { TaskService.answer(this@MikaApp, text, it) } }
            override fun approve(key: Int) = TaskService.approve(this@MikaApp, key)
            override fun approveIn(conversationId: String, key: Int) { key(conversationId)?.let { TaskService.approve(this@MikaApp, key, it) } }
            override fun decline(key: Int) = TaskService.decline(this@MikaApp, key)
            override fun declineIn(conversationId: String, key: Int) { key(conversationId)?.let { TaskService.decline(this@MikaApp, key, it) } }
        },
        store = conversations,
        serviceBusy = taskState.busy,
        appLabel = { ConfirmationNotifier.appLabel(this, it) },
        /** 任务预览、代理应用或网页屏幕任一打开即视为已展开。 */
        screenOpen = tasks.previewOpen.stateIn(scope, SharingStarted.Eagerly,
            tasks.agentAppShown.value || tasks.webScreenOpen.value),
        endedRunId = taskState.endedRunId,
        liveRunId = { id -> taskState.runs.value.firstOrNull { it.conversationId == id }?.runId?.value },
        endedRunIds = taskState.endedRunIds,
        parallelFlag = { FeatureFlags.get(this).speedFlags().parallelTasks },
        shownTask = taskState.shownTask,
        activeConversations = taskState.activeConversations,
        runGoal = { id -> taskState.runs.value.firstOrNull { it.conversationId == id }?.goal },
        runState = { id -> taskState.runs.value.firstOrNull { it.conversationId == id }?.state },
        runNotes = memory.notes,
        learning = AppLearningActions(this, memory),
        memoryItems = memory.items(),
        /** 沙盒不受支持时为 false。 */
        sandboxReady = SandboxState.get(this).status
            .map { it !is SandboxStatus.Unsupported }
            .stateIn(scope, SharingStarted.Eagerly, SandboxState.get(this).status.value !is SandboxStatus.Unsupported),
        sharedFiles = taskState.sharedFiles,
        // Attachments are copied into the conversation's workspace inbox.
        importAttachments = { id, uris -> SandboxDirs(this).let { dirs ->
            Attachments.importInto(this, uris.map(Uri::parse), dirs.workspace(id), dirs.gate, dirs.tree) } },
        describeAttachments = { uris -> withContext(Dispatchers.IO) { uris.mapNotNull { uri ->
            runCatching { contentResolver.query(Uri.parse(uri), arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst()) PendingAttachment(uri, c.getString(0) ?: "attachment", if (c.isNull(1)) 0L else c.getLong(1)) else null }
            }.getOrNull() } } },
        activities = taskState.activities,
        steers = taskState.steers,
        followUps = followUpQueue.changes.map { followUpQueue.all() }.stateIn(scope, SharingStarted.Eagerly, followUpQueue.all()),
        summarizing = taskState.summarizing,
        deletionImpact = conversationDeleter::impact,
        removeConversation = conversationDeleter::delete,
        keptPage = pageKeeper.page,
        closeKept = { pageKeeper.close(KeptPageClose.User) },
        branchWorkspace = AndroidBranchWorkspace(this),
        branchTitle = { base -> ChatCopy.branchTitle(base,
            tr(R.string.chat_branch_title_suffix)) },
        sharedDrafts = sharedDrafts,
        sharedDraftUri = { name -> sharedDrafts.imageFile(name)?.let {
            // Draft images are exposed as content URIs under AttachFilesProvider's authority for
            // this package. A missing file gives an empty string through orEmpty.
            FileProvider.getUriForFile(this, AttachFilesProvider.authority(packageName), it).toString()
        }.orEmpty() },
        teaching = { teach.blocksTasks() },
        onTeachingBlocked = { Toast.makeText(this, tr(R.string.teach_blocked_task),
            Toast.LENGTH_LONG).show() },
    ) }

    /** 示范录制状态机（见 [TeachRuntime]），在 [onCreate] 中创建。 */
    lateinit var teach: TeachRuntime
        /**
         * Only MikaApp assigns it. Reading it before onCreate throws
         * UninitializedPropertyAccessException, which is why callers can check teachReady first;
         * chat reads it only inside its teachRecording lambda.
         */
        private set

    /** [teach] 是否已初始化。 */
    val teachReady: Boolean get() = ::teach.isInitialized

    /**
     * Startup order matters here: locale and text source come first, then the teach runtime, the
     * proxy, the capsule and phone services, and then recovery work that depends on the quit flag.
     */
    override fun onCreate() {
        super.onCreate()
        /** 启动时清理残留的分享草稿。 */
        runCatching { sharedDrafts.cleanup() }
        /** 先应用界面语言，再让界面文本从对应语言的资源读取。 */
        AppLanguage.applyDefaultLocale(this)
        // The text source is installed only after applyDefaultLocale, so UI texts come from the
        // resources of the chosen language.
        UiText.setSource(ResourceTexts { AppLanguage.resources(this) })
        // teach is created and recovered before anything else in onCreate can start a task, since
        // chat asks it whether recording blocks tasks.
        teach = TeachRuntime(this, taskState)
        teach.recover()
        // Registering the callbacks makes foreground track activities; the capsule receives this
        // same instance.
        registerActivityLifecycleCallbacks(foreground)
        // quit is read once here, so later quit changes do not alter the choices onCreate makes;
        // only RestoreWishSync follows them through quitChanges.
        val flags = FeatureFlags.get(this)
        /** 用户已要求退出时，不在启动时恢复后台能力。 */
        val quit = flags.quitRequested()
        /** 网络代理设置先于浏览器、微信和任务生效；WebView 代理放到后台应用。 */
        NetProxyStore.get(this)
        // The result of NetProxyStore.get is not used; the call matters only for what get does
        // when it runs. It comes before installSocksAuth, and WebProxy.apply runs later on IO with
        // any failure discarded.
        NetProxy.shared.installSocksAuth()
        scope.launch(Dispatchers.IO) { runCatching { WebProxy.apply(this@MikaApp) } }
        /** 冷启动时胶囊总是关闭。 */
        flags.setCapsuleMode(CapsuleMode.Off)
        // Started only after the mode is set to Off, so the capsule begins from the Off state on
        // every cold start.
        capsule.start()
        // The shell manager starts before phone recovery, in this order.
        phone.shellManager.start()
        phone.recovery.start()
        // RestoreWishSync is started even when quit is set, and it follows capsule mode, the busy
        // state, recovery consent, accessibility and quit changes as flows.
        com.pelberio.mika.cap.phone.setup.RestoreWishSync(
            phone.hub, flags.capsuleModeChanges(), taskState.busy,
            phone.recoverySettings.consent, phone.recovery.accessibility, flags.quitChanges(),
        ).start()
        /** 恢复上次可能仍被占用的共享资源。 */
        scope.launch { taskRecovery.recover() }
        // Interrupted runs are recovered only when the user has not asked to quit; resumeAfterQuit
        // covers the other case.
        if (!quit) {
            val interrupted = runRecovery.recover()
            if (interrupted.isNotEmpty()) {
                // Only the count is logged, for example "2 runs interrupted by process restart".
                Log.w("MikaTask", "${interrupted.size} runs interrupted by process restart")
            }
        }
        // WeChat is started regardless of the quit flag.
        wechat.ensureRunning()
        /** 同步时区并重新设置定时触发器。 */
        if (!quit) scope.launch(Dispatchers.IO) {
            // Failures here are dropped without a log, unlike the same steps in resumeAfterQuit.
            runCatching {
                // The time zone is synced before rearm, so triggers are re-armed against the
                // current zone.
                TriggerRuntime.syncTimeZone(this@MikaApp)
                TriggerRuntime.rearm(this@MikaApp)
            }
        }
        /** 重写 USB 启动脚本，使其与当前版本一致。 */
        scope.launch(Dispatchers.IO) { runCatching { mcp.writeUsbScript() }
            .onFailure { e -> Log.w("MikaMcp", "cannot write USB script", e) } }
        /** 清理待处理的分享导出文件。 */
        scope.launch { runCatching { ShareExporter(this@MikaApp).cleanPending() } }
        /** 清理过期的网页文件。 */
        scope.launch { runCatching { WebFiles.clearStale(this@MikaApp, com.pelberio.mika.cap.sandbox.SandboxDirs(this@MikaApp).gate) } }
        /** 丢弃已安装的更新包。 */
        scope.launch(Dispatchers.IO) { runCatching { apkUpdater.dropInstalled() } }
        // Preparing the sandbox runtime is skipped when quit is set.
        if (!quit) RuntimePreparer.ensure(this)
        /** 等沙盒就绪后同步技能；沙盒不再就绪时同步停下。 */
        scope.launch {
            // Suspends until the status first becomes Ready; if it never does, this coroutine
            // waits for the life of the process.
            SandboxState.get(this@MikaApp).status.first { it is SandboxStatus.Ready }
            val sandbox = SandboxState.get(this@MikaApp)
            runCatching {
                // The continue check reads the status on every call, so the sync stops once the
                // sandbox leaves Ready.
                SkillsSync.sync(SandboxDirs(this@MikaApp)) { sandbox.status.value is SandboxStatus.Ready }
            }
        }
    }

    /**
     * 退出后重新恢复后台能力：运行恢复、沙盒运行时、MCP、微信与定时触发器。
     */
    fun resumeAfterQuit() {
        // The list of interrupted runs returned here is not used, unlike in onCreate.
        runRecovery.recover()
        RuntimePreparer.ensure(this)
        // Unlike onCreate, this explicitly calls ensureRunning on mcp as well.
        mcp.ensureRunning()
        wechat.ensureRunning()
        scope.launch(Dispatchers.IO) { runCatching {
            TriggerRuntime.syncTimeZone(this@MikaApp)
            TriggerRuntime.rearm(this@MikaApp)
        }.onFailure {
            // Failures to restore schedules are logged as warnings under MikaTrigger instead of
            // being dropped.
            Log.w("MikaTrigger", "could not restore schedules after quit", it)
        } }
    }
}
