/*
 * Remembers the last port adbd answered on, so the next connect tries it early.
 */
package com.pelberio.mika.core.adb

interface PortCache {
    fun load(): Int?
    fun save(port: Int)
}
