/*
 * Abstracts the device operations a takeover drives: finding tasks and their displays, moving a
 * task to the main display and back, showing handover screens, and watching input and controlling
 * sound per package.
 */
package com.pelberio.mika.takeover

import com.pelberio.mika.core.tool.HandBack

/**
 * What a takeover needs from the device: its tasks and displays, the handover
 * screens, input watching and sound.
 */
interface TakeoverPort {
    suspend fun agentTopTask(): Int?
    suspend fun displayOf(taskId: Int): Int?
    suspend fun targetTask(): Int
    suspend fun packageOf(taskId: Int): String?
    suspend fun moveToMain(taskId: Int): Boolean
    suspend fun moveBack(taskId: Int): Boolean
    suspend fun handoverActivity(): HandoverActivity?
    suspend fun resume(result: HandBack)
    /** The end of a web handover; null where there is none. */
    suspend fun returnWeb(loggedIn: Boolean): HandoverActivity? = null
    /** Hands the person the web browser; null where there is none. */
    suspend fun showWeb(reason: String, key: Int): Boolean? = null
    /**
     * Defaults to false, so a port without a web handover never reports one as busy.
     */
    fun webBusy(): Boolean = false
    fun watchInput(packageName: String)
    fun setSound(packageName: String, on: Boolean)
    /**
     * Only forwards to setSound with on set to true, so overriding setSound also changes unmute.
     */
    fun unmute(packageName: String) = setSound(packageName, true)
    fun stopWatching()
    fun cancel()

    fun targetPackage(): String?
}
