/*
 * Holds a remote session's phase, plus an optional guard code and detail text.
 */
package com.pelberio.mika.mcp

/** Remote-session lifecycle status. */
data class RemoteAgentSessionStatus(
  val phase: Phase,
  val guardStopCode: String? = null,
  val remoteError: String? = null,
) {
  enum class Phase {
    Idle,
    Ready,
    Rotated,
    Broken,
  }
}
