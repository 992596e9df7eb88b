/*
 * What runs take from their surroundings: the factories of the main and light models (replaced in
 * evaluations), the evaluation hooks, and the app-wide flags of the agent's display and web
 * screen, whose union tells whether a preview is open. The app is its Owner.
 */
package com.pelberio.mika.task

import android.content.Context
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.core.action.ConfirmChoice
import com.pelberio.mika.core.cap.web.KeptPageClose
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.model.ModelSession
import com.pelberio.mika.settings.ProviderStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine

/** 任务环境。 */
class TaskEnvironment {
    interface Owner {
        val tasks: TaskEnvironment
    }

    /** Answers an evaluation gives in place of the user; none outside evaluations. */
    class EvalHooks(
        val answerFor: (TaskState) -> String? = { null },
        val decisionFor: (TaskState) -> ConfirmChoice? = { null },
        val autoApproveSkillDrafts: Boolean = false,
    )

    @Volatile var modelFactory: (Context, ModelSession) -> ChatModel? = defaultModelFactory
    @Volatile var lightModelFactory: (Context, ModelSession) -> ChatModel? = defaultLightModelFactory
    @Volatile var evalHooks: EvalHooks = EvalHooks()

    /** The agent display's id, -1 while there is none. */
    val agentDisplayId = MutableStateFlow(-1)
    val agentAppShown = MutableStateFlow(false)
    val webScreenOpen = MutableStateFlow(false)

    val previewOpen: Flow<Boolean> = combine(agentAppShown, webScreenOpen) { app, web -> app || web }

    /** Why the page each run kept was closed, by run id, for the turns of those runs. */
    private val closedPages = java.util.concurrent.ConcurrentHashMap<String, KeptPageClose>()

    /** The page kept by run [runId] was closed for [reason]. */
    fun pageClosed(runId: String, page: KeptPage, reason: KeptPageClose) {
        closedPages[runId] = reason
    }

    /** Why run [runId]'s kept page was closed in this process, or null when unknown. */
    fun closeReason(runId: String?): KeptPageClose? = runId?.let { closedPages[it] }

    companion object {
        val defaultModelFactory: (Context, ModelSession) -> ChatModel? =
            { context, session -> ProviderStore.get(context).modelFor(ModelRole.Main, session) }
        val defaultLightModelFactory: (Context, ModelSession) -> ChatModel? =
            { context, session -> ProviderStore.get(context).modelFor(ModelRole.Light, session) }

        fun of(context: Context): TaskEnvironment = (context.applicationContext as Owner).tasks
    }
}
