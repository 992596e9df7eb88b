/*
 * Exposes phone wake, unlock and screen/lock state as three tools that take no arguments and share
 * one empty, closed schema. call forwards each tool name to DeviceAccess and converts the result
 * with toJson.
 */
package com.pelberio.mika.core.mcp

import com.pelberio.mika.core.device.DeviceAccess
import com.pelberio.mika.core.device.toJson

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Device wake/unlock tools. They accept no caller-supplied arguments;
 * credentials are configured on the phone.
 */
class McpDeviceTools(private val device: DeviceAccess) {
    /**
     * A single schema instance is reused by all three tools. It has no properties, requires
     * nothing and sets additionalProperties false, so any supplied key is invalid.
     */
    private val schema: JsonObject = buildJsonObject {
        put("type", "object")
        put("properties", JsonObject(emptyMap()))
        put("required", JsonArray(emptyList()))
        put("additionalProperties", false)
    }

    val tools: List<McpTaskTools.Tool> = listOf(
        McpTaskTools.Tool(
            STATE,
            "Read phone screen/lock state and whether local remote-unlock permission is enabled. No credentials are returned.",
            schema,
            true,
        ),
        McpTaskTools.Tool(
            WAKE,
            "Wake the main phone screen. Requires the phone's remote wake/unlock setting. Does not unlock it.",
            schema,
            false,
        ),
        McpTaskTools.Tool(
            UNLOCK,
            "Wake and unlock the phone using only permission and credentials configured locally on the phone. Call before mika_run_task, or when a task is paused because the phone is locked. A failed credential attempt blocks further attempts until reconfigured on the phone. Cannot approve payments or bypass authentication.",
            schema,
            false,
        ),
    )

    suspend fun call(name: String, args: JsonObject): JsonObject {
        // This check runs before the name is matched. An unknown tool called with arguments
        // therefore reports the no-arguments error, not the unknown-tool error.
        if (args.isNotEmpty()) {
            throw McpTaskTools.ToolError("Device tools accept no arguments; configure credentials on the phone.")
        }
        return when (name) {
            WAKE -> device.wake().toJson()
            UNLOCK -> device.unlock().toJson()
            STATE -> device.state().toJson()
            else -> throw McpTaskTools.ToolError("Unknown tool: $name")
        }
    }

    companion object {
        const val STATE = "mika_device_state"
        const val WAKE = "mika_wake_device"
        const val UNLOCK = "mika_unlock_device"
    }
}
