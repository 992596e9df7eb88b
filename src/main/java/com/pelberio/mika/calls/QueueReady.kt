/*
 * Reports whether runtime.access says it is ready, as a Boolean.
 */
package com.pelberio.mika.calls

private fun queueReady(runtime: CallRuntime): Boolean = runtime.access.ready()
