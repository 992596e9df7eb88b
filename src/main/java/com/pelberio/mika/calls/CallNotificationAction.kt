/*
 * Receives the buttons of the call notifications: cancelling a scheduled locked-screen dial
 * (its request id travels in the intent data) and handing an AI call back to the system dialer
 * (the work id travels the same way). The runtime call runs on its own scope while the broadcast
 * is kept alive with goAsync.
 */
package com.pelberio.mika.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelberio.mika.MikaApp
import kotlinx.coroutines.launch

class CallNotificationAction : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val runtime = (context.applicationContext as? MikaApp)?.calls ?: return
        val id = intent.data?.schemeSpecificPart ?: return
        val pending = goAsync()
        runtime.scope.launch {
            try {
                when (intent.action) {
                    CANCEL_LOCKED_DIAL -> runtime.cancelLockedDial(id)
                    TAKE_OVER -> runtime.takeover(id)
                }
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val CANCEL_LOCKED_DIAL = "com.pelberio.mika.calls.CANCEL_LOCKED_DIAL"
        const val TAKE_OVER = "com.pelberio.mika.calls.TAKE_OVER"
    }
}
