/*
 * Receives the recording notification's actions (END, PAUSE, RESUME, DISCARD) and passes each to
 * the app's TeachRuntime. Before the runtime exists nothing is done.
 */
package com.pelberio.mika.teach

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelberio.mika.MikaApp

class TeachReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext as? MikaApp ?: return
        if (!app.teachReady) return
        when (intent.action) {
            TeachNotifier.END -> app.teach.end()
            TeachNotifier.PAUSE -> app.teach.pause()
            TeachNotifier.RESUME -> app.teach.resume()
            TeachNotifier.DISCARD -> app.teach.discard()
        }
    }
}
