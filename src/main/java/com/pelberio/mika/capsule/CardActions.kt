/*
 * Everything the open card can ask of the capsule: act on a run (stop, take over, resume, answer,
 * approve or decline), open Mika, work the input sheet and its screenshot, quit, close the kept
 * page, teach, or hide the capsule. CapsuleControllerActions implements it.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.ui.FollowUpMode

interface CardActions {
    fun collapse()
    fun stop(runKey: String)
    fun takeOver(runKey: String)
    fun resume(runKey: String)
    fun answer(runKey: String, text: String)
    fun approve(runKey: String, requestKey: Int)
    fun decline(runKey: String, requestKey: Int)
    fun openMika(conversationId: String)
    fun zoom(on: Boolean)
    fun openInput()
    fun draft(text: String)
    fun send()
    fun freshChat(fresh: Boolean)
    fun loadEarlier()
    fun captureScreen()
    fun dropScreen()
    fun setFollowUpMode(mode: FollowUpMode)
    fun askQuit()
    fun cancelQuit()
    fun quit()
    fun closeKeptPage()
    fun teach()
    fun hideCapsule()
}
