/*
 * Bridges a broadcast intent to ExternalSchedule, holding the broadcast's pending result open
 * until the call returns or fails.
 */
package com.pelberio.mika.task

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Hands the intent's "prompt" and "at" extras to [ExternalSchedule], logs any
 * failure, and always finishes the receiver's pending result.
 */
internal fun externalScheduleOnReceive(
    context: Context,
    intent: Intent,
    pending: BroadcastReceiver.PendingResult,
) {
    try {
        // A missing extra arrives as null, because getStringExtra returns null for an absent key.
        ExternalSchedule.accept(
            context,
            intent.getStringExtra("prompt"),
            intent.getStringExtra("at"),
        )
    } catch (e: Exception) {
        Log.e("MikaExternal", "external schedule failed", e)
    } finally {
        // This runs even when a Throwable escapes the catch, so the pending result is always
        // released.
        pending.finish()
    }
}
