/*
 * Where a web action lands: an element ref together with the snapshot it came from, or a point
 * in screen pixels.
 */
package com.pelberio.mika.core.cap.web

/** A target on the page. */
sealed interface WebPoint {
    data class Ref(val ref: String, val snapshotId: String) : WebPoint

    data class Xy(val x: Int, val y: Int) : WebPoint
}
