/*
 * Same readiness check as queueReady: returns runtime.access.ready() unchanged.
 */
package com.pelberio.mika.calls

private fun refreshReady(runtime: CallRuntime): Boolean = runtime.access.ready()
