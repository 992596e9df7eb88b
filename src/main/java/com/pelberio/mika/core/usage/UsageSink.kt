/*
 * Receives every metered model call: its source, the usage the provider reported (null when the
 * call failed or reported none) and how many HTTP attempts it started.
 */
package com.pelberio.mika.core.usage

import com.pelberio.mika.core.model.Usage

fun interface UsageSink {
    fun record(source: UsageSource, usage: Usage?, attempts: Int)
}
