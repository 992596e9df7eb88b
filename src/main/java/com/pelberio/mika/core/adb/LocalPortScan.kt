/*
 * Scans this device for ports adbd may listen on: every host given (localhost and the Wi-Fi
 * addresses) over the ephemeral port range the kernel reports, or the default Linux range when it
 * cannot be read.
 */
package com.pelberio.mika.core.adb

class LocalPortScan(
    private val scanner: NioPortScanner,
    private val hosts: () -> List<String>,
    private val range: () -> IntRange?,
) {
    /** Open ports found on any host, each once, in ascending order. */
    fun scan(): List<Int> {
        val ports = range() ?: DEFAULT_RANGE
        return hosts().distinct().flatMap { scanner.openPorts(it, ports) }.distinct().sorted()
    }

    companion object {
        val DEFAULT_RANGE = 32_768..60_999

        /** Parses "low<whitespace>high" as in ip_local_port_range; null when malformed. */
        fun parseRange(text: String?): IntRange? {
            val parts = text?.trim()?.split(Regex("\\s+"))?.mapNotNull { it.toIntOrNull() } ?: return null
            if (parts.size != 2) return null
            val (low, high) = parts
            return if (low in 1..high && high <= 65_535) low..high else null
        }
    }
}
