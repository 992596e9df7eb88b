/*
 * The live picture of a run for the card's dock: the kept web page's frames while the run has
 * its web page open, otherwise the frames of the run's own display, with repeated frames dropped.
 */
package com.pelberio.mika.capsule

import android.graphics.Bitmap
import com.pelberio.mika.cap.web.PageKeeper
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.task.TaskRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest

object RunPreviews {
    @OptIn(ExperimentalCoroutinesApi::class)
    fun flow(run: TaskRun, runStore: RunStore, keeper: PageKeeper, scope: CoroutineScope): Flow<Bitmap> =
        run.webOpen
            .flatMapLatest { web -> if (web) keeper.frames().filterNotNull() else run.frames.filterNotNull() }
            .previewFrames(::sameFrame)
}
