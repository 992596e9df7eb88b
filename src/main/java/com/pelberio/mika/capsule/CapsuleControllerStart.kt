/*
 * The steps start() combines its sources with: the display settings grouped as a triple, the
 * snapshot built from runs, settings, Mika's visibility, the lock and the accessibility service,
 * and the kept page put into it.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.web.KeptPage

/** Groups the capsule display settings. */
internal suspend fun startTriple(mode: CapsuleMode, idleOpacity: CapsuleIdleOpacity, cardScale: CapsuleCardScale): Triple<CapsuleMode, CapsuleIdleOpacity, CapsuleCardScale> = Triple(mode, idleOpacity, cardScale)

/** Builds the snapshot from the runs, settings, visibility, lock and service; the kept page keeps its default. */
internal suspend fun startSnapshot(runs: List<CapsuleRun>, s: Triple<CapsuleMode, CapsuleIdleOpacity, CapsuleCardScale>, visible: Boolean, locked: Boolean, a11y: ScreenAccessibility?): CapsuleController.Snapshot =
    CapsuleController.Snapshot(
        runs = runs,
        mode = s.first,
        mikaInForeground = visible,
        locked = locked,
        service = a11y,
        idleOpacity = s.second,
        cardScale = s.third,
    )

/** Puts the kept page into the snapshot; the middle value is not used. */
internal suspend fun startKept(s: CapsuleController.Snapshot, version: Int, newKept: KeptPage?): CapsuleController.Snapshot = s.copy(kept = newKept)
