/*
 * One SIM that can place carrier calls: its stable id ("sim-<subscription>"), a display label and
 * whether it is the system default for outgoing calls.
 */
package com.pelberio.mika.calls

data class CallSim(val id: String, val label: String, val isDefault: Boolean)
