/*
 * The ports one connect attempt had to try, by where each came from, kept for diagnostics.
 */
package com.pelberio.mika.core.adb

data class ConnectCandidates(
    val manual: Int?,
    val tlsProperty: Int?,
    val mdns: List<Int>,
    val cached: Int?,
    val scanned: List<Int>,
) {
    /** All ports in the order they are tried, each once. */
    val ordered: List<Int>
        get() = (listOfNotNull(manual, tlsProperty) + mdns + listOfNotNull(cached) + scanned).distinct()
}
