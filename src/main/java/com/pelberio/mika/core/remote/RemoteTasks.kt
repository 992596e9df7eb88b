/*
 * The phone side of remote tasks: starts runs for remote goals and reports their state. A view is
 * scoped to one access owner, who sees and controls only the tasks it started.
 */
package com.pelberio.mika.core.remote

/** 远程任务的存取。 */
interface RemoteTasks {
    /** The same tasks as seen by [owner]. */
    fun scope(owner: String): RemoteTasks

    /** Starts [goal] as task [id] in [conversation]. */
    fun start(id: String, goal: String, conversation: String): RemoteTask

    fun get(id: String): RemoteTask?

    /** Newest first, at most [limit]. */
    fun list(limit: Int): List<RemoteTask>

    /** Asks the run to stop; false when it could not be asked. */
    fun cancel(id: String): Boolean

    /** Answers the task's open question; false when none was open any more. */
    fun answer(id: String, text: String): Boolean

    /** Queues steering text for a running task and returns its message id, or null. */
    fun steer(id: String, text: String): String?
}
