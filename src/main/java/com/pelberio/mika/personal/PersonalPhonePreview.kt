/*
 * The live phone picture of a personal task: which conversation and run it belongs to, and the
 * latest preview frame. [frame] is the scaled bitmap the header and replay dialog draw.
 */
package com.pelberio.mika.personal

import android.graphics.Bitmap
import com.pelberio.mika.capsule.PreviewFrame

class PersonalPhonePreview(
    val conversationId: String,
    val runKey: String,
    val preview: PreviewFrame,
) {
    val frame: Bitmap get() = preview.bitmap
}
