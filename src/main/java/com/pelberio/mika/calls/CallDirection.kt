/*
 * Whether a call came in or was placed by Mika; stored in call records.
 */
package com.pelberio.mika.calls

import kotlinx.serialization.Serializable

@Serializable
enum class CallDirection { INCOMING, OUTGOING }
