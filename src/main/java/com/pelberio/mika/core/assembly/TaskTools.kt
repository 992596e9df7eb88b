/*
 * Builds the tool set for an agent run. toolDispatcher turns ports, flags and callbacks into a
 * ToolConfig plus a list of capability providers, then hands both to RunAssembler together with
 * four legacy-name tables. The same tables feed legacyNames, so a run's dispatcher and name lookup
 * outside a run resolve old names alike. allTools joins every group's tool list. knownTools,
 * knownToolNames and recordedTools rebuild their indexes from it on each call and keep no state
 * between calls.
 */
package com.pelberio.mika.core.assembly

import com.pelberio.mika.core.calls.PhoneCallPort
import com.pelberio.mika.core.calls.PhoneCallsCapability
import com.pelberio.mika.core.calls.callAgentTools
import com.pelberio.mika.core.cap.mcp.McpConnection
import com.pelberio.mika.core.cap.phone.AppPacing
import com.pelberio.mika.core.cap.phone.PhoneCapability
import com.pelberio.mika.core.cap.root.RootCapability
import com.pelberio.mika.core.cap.root.RootGroup
import com.pelberio.mika.core.cap.root.RootPort
import com.pelberio.mika.core.cap.sandbox.SandboxCapability
import com.pelberio.mika.core.cap.sandbox.SandboxGroup
import com.pelberio.mika.core.cap.sandbox.SandboxPort
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.cap.sandbox.WorkspaceScreenshots
import com.pelberio.mika.core.cap.web.PagePacing
import com.pelberio.mika.core.cap.web.WebCapability
import com.pelberio.mika.core.cap.web.WebGroup
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.child.ChildRunHost
import com.pelberio.mika.core.general.GeneralGroup
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.memory.MemoryStore
import com.pelberio.mika.core.memory.ProfileStore
import com.pelberio.mika.core.memory.TaskMemoryStore
import com.pelberio.mika.core.memory.UserUtterances
import com.pelberio.mika.core.record.RunRecords
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.search.WebSearch
import com.pelberio.mika.core.self.SelfPort
import com.pelberio.mika.core.settings.SelfConfig
import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.LegacyNames
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.ToolIndex
import com.pelberio.mika.core.trigger.ScheduleAdmin
import com.pelberio.mika.core.trigger.Scheduled
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.uistate.IdleScroll
import com.pelberio.mika.core.uistate.PlacePace
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.core.userscreen.UserScreenSource
import com.pelberio.mika.core.vision.ImageOps
import com.pelberio.mika.core.vision.VisionService
import com.pelberio.mika.core.workspace.WorkspacePathCheck

/**
 * Keyed by the phone and web tool groups. The same map goes to both RunAssembler and LegacyNames,
 * so the two handle former prefixes the same way.
 */
private val FORMER_PREFIX = mapOf("phone" to "", "web" to "browser_")

/** Renamed screen verbs: each old verb maps to its new verb, applied under
 *  both the phone and the web prefix. */
private val SCREEN_VERBS_MOVED = mapOf(
    "dump_elements" to "list_elements",
    "locate_on_screen" to "find_visually",
    "screen_description" to "describe",
    "check_screen" to "diagnose",
)

/**
 * Keys are current names and values are older names. The screen-verb part prefixes only the new
 * verb, so it yields entries such as phone_list_elements to dump_elements and web_describe to
 * screen_description, eight in all, plus web_wait_for to browser_wait. On a duplicate key, map
 * addition keeps the right-hand entry, but no keys collide here.
 */
private val RENAMED = mapOf("web_wait_for" to "browser_wait") +
    SCREEN_VERBS_MOVED.flatMap { (old, now) -> listOf("phone", "web").map { "${it}_$now" to old } }

/**
 * Runs the other way from RENAMED: each key is an old name and its value lists the current tools
 * that replace it. There can be more than one, as find_skills gives knowledge_search and
 * skill_search. The screen verbs add prefixed pairs such as web_check_screen to web_diagnose.
 */
private val MOVED: Map<String, List<String>> = mapOf(
    "find_skills" to listOf("knowledge_search", "skill_search"),
    "skill_view" to listOf("knowledge_read", "skill_read"),
    "run_script" to listOf("run_bundled_script"),
    "report_barrier" to listOf("handle_obstacle"),
    "report_failure" to listOf("end_not_done"),
    "request_input" to listOf("ask_user"),
    "user_takeover" to listOf("hand_to_user"),
    "recall_screenshot" to listOf("view_past_screens"),
) + SCREEN_VERBS_MOVED.flatMap { (old, now) ->
    listOf("phone", "web").map { "${it}_$old" to listOf("${it}_$now") }
}

/**
 * Names with no replacement tool at all; each maps to text telling the agent what to do instead.
 */
private val RETIRED = mapOf(
    "finish" to "reply to the user with your answer as text, without calling any tool",
    "phone_ask_app_ai" to "read the app's own screens yourself (asking an app's built-in AI assistant is no longer available)",
)

/**
 * The one way to build an agent run's tool dispatcher.
 *
 * Every flag is passed by name and defaults to off, so a call site that
 * omits one keeps the older behaviour.
 *
 * [stableRefs] is handed to the assembler and decides how element refs are
 * formed.
 *
 * [inlineScreen] and [adaptiveVision] are passed through to the tool
 * configuration.
 *
 * [deepLinks] is passed to the phone capability.
 */
fun toolDispatcher(
    screen: ScreenPort,
    visionEnabled: Boolean = false,
    skills: GuideCatalog? = null,
    recordFrames: Boolean = false,
    vision: VisionService? = null,
    web: WebPort? = null,
    workspacePath: ((String) -> WorkspacePathCheck)? = null,
    webPacing: () -> PagePacing = { PagePacing.off },
    webPlacePace: (String) -> PlacePace = { host -> PlacePace.of(skills?.sitePace(host)) },
    webIdleScroll: () -> IdleScroll = ::webIdleScrollDefault,
    appPacing: () -> AppPacing = { AppPacing.off },
    appPace: (String) -> PlacePace = { pkg -> PlacePace.of(skills?.appPace(pkg)) },
    appIdleScroll: () -> IdleScroll = ::appIdleScrollDefault,
    stableRefs: Boolean = false,
    inlineScreen: Boolean = false,
    adaptiveVision: Boolean = false,
    deepLinks: Boolean = false,
    memory: MemoryStore? = null,
    profile: ProfileStore? = null,
    utterances: UserUtterances? = null,
    conversationId: String? = null,
    sandbox: SandboxPort? = null,
    // Late-bound: read whenever the workspace is needed.
    workspace: () -> String = { "default" },
    onSandboxCommand: (command: String) -> Unit = {},
    onSandboxProgress: (preview: String) -> Unit = {},
    onSandboxPreparing: () -> Unit = {},
    onSandboxScript: ((source: String) -> Unit)? = null,
    imageOps: ImageOps? = vision?.ops,
    runSpec: RunSpec = RunSpec(
        id = RunId("legacy"),
        goal = "legacy",
        threadId = "legacy",
    ),
    mcpServers: List<McpConnection> = emptyList(),
    scheduleTrigger: ((TriggerDefinition) -> Scheduled)? = null,
    scheduleAdmin: ScheduleAdmin? = null,
    childHost: ChildRunHost? = null,
    userScreens: UserScreenSource? = null,
    personalSkills: PersonalSkills? = null,
    selfConfig: SelfConfig? = null,
    runRecords: RunRecords? = null,
    // null = no root capability is offered.
    root: RootPort? = null,
    webSearch: WebSearch? = null,
    self: SelfPort? = null,
    selfOperate: SelfPort? = null,
    // null = no calls capability is offered.
    phoneCalls: PhoneCallPort? = null,
    taskMemory: TaskMemoryStore? = null,
): ToolDispatcher {
    /**
     * The workspace screenshot store. It exists only when the sandbox is
     * supported and this run may use it: the run is not read-only, is not a
     * child run, and either has no capability restriction or is granted
     * "sandbox".
     */
    val screenshots: WorkspaceScreenshots? =
        sandbox?.takeIf {
            // All four checks must hold, and status() is only queried when a sandbox port exists,
            // because takeIf runs on the non-null port. A null capability list counts as
            // unrestricted. So a spec with capabilities null passes, one granting only "web"
            // fails, and one granting "sandbox" passes.
            it.status() !is SandboxStatus.Unsupported &&
                !runSpec.readOnly &&
                runSpec.provenance.origin != RunOrigin.Child &&
                (runSpec.capabilities?.contains("sandbox") ?: true)
        }
            ?.let { WorkspaceScreenshots(it, workspace) }
    // Adapts the store's save into the suspend callback shape ToolConfig takes. When screenshots
    // is null this also stays null, so the config gets no screenshot store.
    val screenshotStore: (suspend (frame: String, png: ByteArray) -> String?)? =
        screenshots?.let { { frame, png -> it.save(frame, png) } }
    // Holds what the tools share at run time. The screen, web and sandbox ports and the pacing
    // settings are not here, because the providers below capture those directly.
    val ctx = ToolConfig(
    visionEnabled = visionEnabled,
    skills = skills,
    recordFrames = recordFrames,
    vision = vision,
    inlineScreen = inlineScreen,
    adaptiveVision = adaptiveVision,
    memory = memory,
    profile = profile,
    utterances = utterances,
    conversationId = conversationId,
    imageOps = imageOps,
    runSpec = runSpec,
    scheduleTrigger = scheduleTrigger,
    scheduleAdmin = scheduleAdmin,
    childHost = childHost,
    userScreens = userScreens,
    personalSkills = personalSkills,
    selfConfig = selfConfig,
    runRecords = runRecords,
    webSearch = webSearch,
    self = self,
    selfOperate = selfOperate,
    takeScreenshot = screenshotStore,
    taskMemory = taskMemory,
)

    // Order is fixed: phone, web and sandbox first, then root and calls when wired, then one
    // provider per MCP server in list order. Each provider ignores the spec passed to open and
    // builds its capability from values captured here.
    val providers = buildList {
        // The always-present capabilities: phone, web and sandbox.
        add(object : CapabilityProvider {
            override val id = "phone"
            // appPacing and appIdleScroll are suppliers called inside open, so each opened
            // capability reads their values at that moment. appPace is passed as a function and is
            // applied per package.
            override fun open(spec: RunSpec) =
                PhoneCapability(screen, deepLinks, appPacing(), appPace, appIdleScroll())
        })
        add(object : CapabilityProvider {
            override val id = "web"
            // web and workspacePath are passed even when null, so this provider is registered
            // whatever ports are wired.
            override fun open(spec: RunSpec) =
                WebCapability(web, workspacePath, webPacing(), webPlacePace, webIdleScroll())
        })
        add(object : CapabilityProvider {
            // Added even when sandbox is null. Unlike the screenshot store above, this provider
            // does not check sandbox status or the run spec.
            override val id = "sandbox"
            override fun open(spec: RunSpec) =
                SandboxCapability(
                    sandbox, workspace, visionEnabled,
                    onSandboxCommand, onSandboxProgress, onSandboxPreparing, onSandboxScript,
                )
        })
        // Optional capabilities, offered only when their port is wired.
        root?.let { port ->
            add(object : CapabilityProvider {
                // The id is read from RootCapability.KEY rather than written as a literal, so it
                // always matches that key.
                override val id = RootCapability.KEY.name
                override fun open(spec: RunSpec) = RootCapability(port)
            })
        }
        phoneCalls?.let { port ->
            add(object : CapabilityProvider {
                // A literal id, unlike root's; it stays fixed whatever PhoneCallsCapability
                // declares.
                override val id = "calls"
                override fun open(spec: RunSpec) = PhoneCallsCapability(port)
            })
        }
        // Each connected MCP server is its own provider.
        for (server in mcpServers) add(McpClientProvider(server))
    }
    // Passes the same four legacy tables that legacyNames uses, so a run's dispatcher and the
    // standalone resolver agree on old names.
    return RunAssembler(providers).assemble(
        spec = runSpec,
        ctx = ctx,
        stableRefs = stableRefs,
        formerPrefix = FORMER_PREFIX,
        renamed = RENAMED,
        retired = RETIRED,
        moved = MOVED,
    )
}

/**
 * Old-name resolution over the known tools: former prefixes, renames,
 * retired names and moved names.
 */
fun legacyNames(): LegacyNames = LegacyNames(
    known = knownTools(),
    formerPrefix = FORMER_PREFIX,
    renamed = RENAMED,
    retired = RETIRED,
    moved = MOVED,
)

/**
 * Index of all tools whose lookups also resolve old names through
 * [legacyNames].
 */
fun recordedTools(): ToolIndex {
    // Built once per call and captured by the resolver lambda below. legacyNames itself calls
    // knownTools, so one recordedTools call builds the full tool list twice.
    val legacy = legacyNames()
    // Lookups consult the second argument, so a name taken from an older record can still reach
    // its current tool.
    return ToolIndex(allTools()) { legacy.resolve(it) }
}

/**
 * Every agent-callable tool across all groups: general, phone, web,
 * sandbox, root and calls. [knownTools] and [recordedTools] are built
 * from it.
 */
fun allTools(): List<AgentTool> =
    GeneralGroup.tools + PhoneCapability.tools() + WebGroup.tools +
        SandboxGroup.tools + RootGroup.tools + callAgentTools

/** Index of every agent-callable tool. */
fun knownTools(): ToolIndex = ToolIndex(allTools())

/**
 * Every known tool name, plus `do_steps`, which is not part of the tool
 * registry.
 */
fun knownToolNames(): Set<String> = knownTools().names + "do_steps"
