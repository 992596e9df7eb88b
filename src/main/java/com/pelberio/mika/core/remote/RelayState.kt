/*
 * Where the relay connection stands: off, connecting, online, offline between retries, or refused
 * by the gateway because the pairing is no longer valid.
 */
package com.pelberio.mika.core.remote

/** 中继连接状态。 */
enum class RelayState {
    Off,
    Connecting,
    Online,
    /** Disconnected; a retry is scheduled. */
    Offline,
    /** The gateway refused the device token; the phone must pair again. */
    Unauthorized,
}
