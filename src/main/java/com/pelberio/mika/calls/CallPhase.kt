/*
 * The phase of a carrier call as the call runtime reports it.
 */
package com.pelberio.mika.calls

enum class CallPhase { IDLE, DIALING, RINGING, CONNECTING, ACTIVE, HOLDING, DISCONNECTING, UNKNOWN }
