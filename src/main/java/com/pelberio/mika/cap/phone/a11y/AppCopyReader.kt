/*
 * App copies (the same app installed again in a work or clone profile) are told apart by their
 * Android user id; myUser is the user this app runs as.
 */
package com.pelberio.mika.cap.phone.a11y

import android.os.Process

object AppCopyReader {
    /** Uids are allotted in ranges of this size per user. */
    private const val PER_USER_RANGE = 100_000

    val myUser: Int get() = Process.myUid() / PER_USER_RANGE
}
