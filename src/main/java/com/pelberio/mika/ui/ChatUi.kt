/*
 * Holds every piece of chat screen state in one immutable value, where each field defaults to an
 * empty, idle state. Changes produce new copies, and operatingPhone is worked out from the pip and
 * exchange fields.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.chat.SharedDraft
import com.pelberio.mika.core.agent.QuoteMessage
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.takeover.Takeover
import com.pelberio.mika.task.QueuedFollowUp

/** 所有聊天相关 UI 状态：消息序列、拦截问题、悬浮框、输入草稿 */
data class ChatUi(
    val conversationId: String? = null,
    val exchanges: List<Exchange> = emptyList(),
    val blocked: List<Problem>? = null,
    val pip: PipUi = PipUi(),
    // ── 输入与后台任务 ──
    val composer: ComposerMode = ComposerMode.Idle,
    val followUpMode: FollowUpMode = FollowUpMode.Steer,
    val queued: List<QueuedFollowUp> = emptyList(),
    val takeoverStage: Takeover.Stage = Takeover.Stage.None,
    val attachEnabled: Boolean = false,
    val input: String = "",
    val attachments: List<PendingAttachment> = emptyList(),
    val importing: Boolean = false,
    val rejectedAttachments: List<String> = emptyList(),
    val overLimit: Int = 0,
    val sharedDraft: SharedDraft? = null,
    val pendingSharedDraft: SharedDraft? = null,
    val quote: QuoteMessage.Quote? = null,
) {
    /**
     * True only when the pip overlay is visible, in Running mode, and the latest exchange is
     * Working. An empty exchange list gives a null status, so the result is false. It is
     * recomputed on each read, never stored.
     */
    val operatingPhone: Boolean
        get() =
            pip.visible &&
                pip.mode == PipMode.Running &&
                exchanges.lastOrNull()?.status == ExchangeStatus.Working
}
