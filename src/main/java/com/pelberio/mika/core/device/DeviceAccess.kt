/*
 * Wakes and unlocks the phone for remote callers and the task gate, using only the permission and
 * credentials configured on the phone. Each operation reports a status word plus the screen and
 * lock state after it; toJson renders that for MCP and API replies without any credential.
 */
package com.pelberio.mika.core.device

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 设备唤醒/解锁端口。 */
interface DeviceAccess {
    suspend fun state(): DeviceResult
    suspend fun wake(): DeviceResult

    /**
     * Wakes and unlocks the phone. [authorized] is an extra condition of the caller, checked
     * right before the credentials are entered; the phone's own remote-unlock setting always
     * applies as well.
     */
    suspend fun unlock(authorized: () -> Boolean = { true }): DeviceResult
}

/**
 * Outcome of a device operation. [status] is a short word such as "ok", "disabled", "locked" or
 * "blocked"; [message] explains it to a person.
 */
data class DeviceResult(
    val status: String,
    val message: String,
    val screenOn: Boolean,
    val locked: Boolean,
    /** Whether remote wake/unlock is enabled in the phone's settings. */
    val remoteUnlock: Boolean,
)

fun DeviceResult.toJson(): JsonObject = buildJsonObject {
    put("status", status)
    put("message", message)
    put("screen_on", screenOn)
    put("locked", locked)
    put("remote_unlock_enabled", remoteUnlock)
}
