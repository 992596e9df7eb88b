/*
 * Rules for the visible stop surface while teaching: collecting needs it on screen, and losing
 * control of the watch turns a live session into an interrupted one.
 */
package com.pelberio.mika.core.teach

object TeachWatch {
    /** Events may be collected only while the stop surface is showing. */
    fun allowsCollecting(stopVisible: Boolean): Boolean = stopVisible

    /** Recording and Paused become Interrupted; every other phase stays. */
    fun afterControlLost(phase: TeachPhase): TeachPhase =
        if (phase == TeachPhase.Recording || phase == TeachPhase.Paused) TeachPhase.Interrupted else phase
}
