/*
 * What the chat asks of the task engine: start and steer runs, answer and approve, take over and
 * hand back, queue follow-ups, and show or unmute a conversation's run. Calls without a
 * conversation address the single running task; the *In variants address a conversation's task
 * when tasks run in parallel.
 */
package com.pelberio.mika.ui

interface TaskActions {
    fun start(goal: String, conversationId: String)
    fun steer(conversationId: String, messageId: String, text: String)
    fun withdrawSteer(conversationId: String, messageId: String): Boolean
    fun enqueueFollowUp(conversationId: String, messageId: String, text: String, startIfIdle: Boolean): Boolean
    fun cancelFollowUp(conversationId: String, messageId: String): Boolean
    fun drainFollowUps(conversationId: String)
    fun show(conversationId: String)
    fun unmuteIn(conversationId: String)
    fun cancel()
    fun cancelIn(conversationId: String)
    fun resume()
    fun resumeIn(conversationId: String)
    fun takeOver()
    fun takeOverIn(conversationId: String)
    fun handBack()
    fun handBackIn(conversationId: String)
    fun finishedMyself()
    fun finishedMyselfIn(conversationId: String)
    fun skip()
    fun skipIn(conversationId: String)
    fun answer(text: String)
    fun answerIn(conversationId: String, text: String)
    fun approve(key: Int)
    fun approveIn(conversationId: String, key: Int)
    fun decline(key: Int)
    fun declineIn(conversationId: String, key: Int)
}
