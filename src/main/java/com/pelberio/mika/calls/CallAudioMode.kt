/*
 * How the helper reaches call audio: straight from the telephony device, or through the
 * fallback routing path. The name is stored in the call settings.
 */
package com.pelberio.mika.calls

enum class CallAudioMode { DIRECT, ROUTED }
