/*
 * Compares dotted version names such as "0.1.42" or "v1.2.0-beta": numeric parts are compared in
 * order, missing parts count as zero, and a suffix after "-" or "+" is ignored.
 */
package com.pelberio.mika.about

object AppVersion {
    fun isNewer(candidate: String, current: String): Boolean {
        val a = parts(candidate)
        val b = parts(current)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    private fun parts(version: String): List<Int> =
        version.trim().removePrefix("v").removePrefix("V").substringBefore('-').substringBefore('+')
            .split('.').map { p -> p.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
}
