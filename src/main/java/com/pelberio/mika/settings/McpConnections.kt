/*
 * The external MCP servers one run connected to, as the agent's tool providers see them.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.cap.mcp.McpConnection

class McpConnections(val connections: List<McpConnection>)
