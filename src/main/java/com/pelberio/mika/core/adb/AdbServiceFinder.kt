/*
 * Looks up an mDNS service type (such as _adb-tls-connect._tcp) on the local network and reports
 * the ports it is offered on.
 */
package com.pelberio.mika.core.adb

interface AdbServiceFinder {
    suspend fun findPorts(type: String, timeoutMs: Long): List<Int>
}
