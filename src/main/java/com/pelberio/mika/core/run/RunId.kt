/*
 * The identity of one run: a plain string key wrapped so it cannot be mixed up with thread or
 * message ids.
 */
package com.pelberio.mika.core.run

import kotlinx.serialization.Serializable

/** 一次运行的标识。 */
@Serializable
@JvmInline
value class RunId(val value: String) {
    override fun toString(): String = value
}
