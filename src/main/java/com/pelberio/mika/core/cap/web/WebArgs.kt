/*
 * Argument readers shared by the web tools: a 0-999 screen coordinate, and an element ref that
 * must look like @e3 and come with the snapshotId of the result it was taken from.
 */
package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.PAGE_REF_RE

/** A 0-999 coordinate, or null when absent. */
fun Args.coord(key: String): Int? = int_(key, 0, 999)

/** The ref argument, or null when absent; a malformed ref or a missing snapshotId is rejected. */
fun Args.ref(): String? {
    val ref = str("ref") ?: return null
    if (!PAGE_REF_RE.matches(ref)) throw ArgError("ref", "must look like @e3")
    str("snapshotId") ?: throw ArgError("snapshotId", "required when ref is given")
    return ref
}
