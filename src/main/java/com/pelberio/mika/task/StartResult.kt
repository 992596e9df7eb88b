/*
 * TaskCenter's answer to a start request: a repeated channel message or follow-up, a conversation
 * that already has a run, a run queued at a position, or a run started now.
 */
package com.pelberio.mika.task

/** 启动请求的结果。 */
sealed interface StartResult<out R> {
    data object DuplicateChannelMessage : StartResult<Nothing>
    data object DuplicateFollowUp : StartResult<Nothing>
    data object AlreadyRunningInConversation : StartResult<Nothing>
    data class Queued<R>(val run: R, val position: Int) : StartResult<R>
    data class Started<R>(val run: R) : StartResult<R>
}
