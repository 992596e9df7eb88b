/*
 * What the computer-access listener is doing: off, listening on a port, or failed with a message.
 */
package com.pelberio.mika.mcp

sealed class McpServerState {
    data object Off : McpServerState()
    data class Listening(val port: Int) : McpServerState()
    data class Failed(val message: String) : McpServerState()
}
