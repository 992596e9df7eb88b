/*
 * Unlock runs first, so the refresh sees the device after the attempt; the status is logged with
 * the run's origin and returned.
 */
package com.pelberio.mika.task

import android.util.Log
import com.pelberio.mika.MikaApp

/**
 * Unlocks the device, refreshes the device state and returns the unlock status.
 */
suspend fun unlockTaskGate(app: MikaApp, authorized: () -> Boolean, states: DeviceStateWatcher, run: TaskRun): String {
    val r = app.deviceAccess.access.unlock(authorized)
    states.refresh()
    Log.i("MikaTask", "${run.provenance.origin} unlock finished: ${r.status}")
    return r.status
}
