/*
 * Forwards each handle rectangle to controller.onHandle, as a plain function value.
 */
package com.pelberio.mika.capsule

import android.graphics.Rect

internal class HandleReference(
    private val controller: CapsuleController,
) : Function1<Rect, Unit> {
    override fun invoke(p0: Rect) {
        controller.onHandle(p0)
    }
}
