/*
 * A started service that keeps the process alive while the sandbox runtime is being prepared. It
 * starts the preparation, stops itself once that finishes, and cancels a preparation still in
 * progress when it is stopped (as quitting does).
 */
package com.pelberio.mika.sandbox

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.pelberio.mika.cap.sandbox.RuntimePreparer

class SandboxService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val job = RuntimePreparer.ensure(this)
        if (job == null) stopSelf(startId) else job.invokeOnCompletion { stopSelf(startId) }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        RuntimePreparer.stop(this)
        super.onDestroy()
    }
}
