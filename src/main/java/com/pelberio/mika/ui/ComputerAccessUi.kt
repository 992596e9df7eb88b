/*
 * What the computer access page shows of the MCP server at one moment: the port it is set to,
 * the access token, and the server's state.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.mcp.McpServerState

data class ComputerAccessUi(val port: Int, val token: String?, val server: McpServerState)
