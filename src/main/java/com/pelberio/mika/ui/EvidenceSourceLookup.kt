/*
 * Loads the recorded events for one action from RunStore on the IO dispatcher and turns them into
 * an evidence source, resolving package names to app labels.
 */
package com.pelberio.mika.ui

import android.content.Context
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.record.RunStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the run's events on the IO dispatcher and maps them to an evidence source. */
internal suspend fun evidenceSourceFor(context: Context, actionId: String): EvidenceSource =
    withContext(Dispatchers.IO) {
        val events = RunStore(context).events(actionId)
        // Label lookups in this lambda also run on the IO dispatcher.
        evidenceSource(events) { packageName ->
            ConfirmationNotifier.appLabel(context, packageName)
        }
    }
