/*
 * Where automatic answering stands, as published in CallRuntimeState.
 */
package com.pelberio.mika.calls

enum class CallAutoAnswerStage { OFF, STANDBY, COUNTDOWN, PREPARING, ANSWERING, PAUSED, BLOCKED, BUSY }
