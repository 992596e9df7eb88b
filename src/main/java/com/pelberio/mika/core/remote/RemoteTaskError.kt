/*
 * The ways a remote task request can be refused. Each surface turns them into its own message:
 * MCP tool errors or HTTP error responses.
 */
package com.pelberio.mika.core.remote

/** 远程任务请求被拒绝的原因。 */
sealed class RemoteTaskError(message: String) : Exception(message) {
    class NoSuchTask(val id: String) : RemoteTaskError("No task with id $id")
    class NoSuchRecord(message: String) : RemoteTaskError(message)
    class BadConversation(val conversation: String) : RemoteTaskError("Unknown conversation: $conversation")
    /** The task waits on something only the user on the phone can do. */
    class NeedsPhone(val id: String) : RemoteTaskError("Task $id needs the user on the phone")
    /** The question being answered is no longer open. */
    class QuestionClosed(val id: String) : RemoteTaskError("Task $id has no open question")
    class General(message: String) : RemoteTaskError(message)
}
