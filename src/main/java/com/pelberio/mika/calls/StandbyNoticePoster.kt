/*
 * Ends the standby notice pipeline. A null notice from the mapper stops the service. Any other
 * notice replaces the foreground notification under the service's id 90118, and a failure to post
 * it also stops the service.
 */
package com.pelberio.mika.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class StandbyNoticePoster(
    private val service: CallStandbyService,
    private val scope: CoroutineScope,
) : FlowCollector<CallStandbyService.Notice?> {
    override suspend fun emit(value: CallStandbyService.Notice?) {
        if (value == null) {
            service.stopSelf()
            return
        }
        runCatching {
            val manager = checkNotNull(
                service.getSystemService(android.app.NotificationManager::class.java)
            )
            manager.notify(90118, service.notification(value))
        }.onFailure {
            service.stopSelf()
        }
    }
}
