/*
 * Pairs a frame with the app-shown flag, for use as combine's transform.
 */
package com.pelberio.mika.task

import android.graphics.Bitmap

internal fun combineFrameWithShown(
    f: Bitmap?,
    shown: Boolean,
): Pair<Bitmap?, Boolean> = f to shown
