package com.pelberio.mika.capsule

import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.web.KeptPage

/** Groups the capsule display settings. */
internal suspend fun startTriple(mode: CapsuleMode, idleOpacity: CapsuleIdleOpacity, cardScale: CapsuleCardScale): Triple<CapsuleMode, CapsuleIdleOpacity, CapsuleCardScale> = Triple(mode, idleOpacity, cardScale)

/** Builds the snapshot from the runs, settings and flags; the kept page keeps its default. */
internal suspend fun startSnapshot(runs: List<CapsuleRun>, s: Triple<CapsuleMode, CapsuleIdleOpacity, CapsuleCardScale>, recorder: Boolean, silent: Boolean, a11y: ScreenAccessibility): CapsuleController.Snapshot =
    CapsuleController.Snapshot(
        runs = runs,
        capsuleMode = s.first,
        capsuleRecorderOn = recorder,
        silentMode = silent,
        accessibility = a11y,
        idleOpacity = s.second,
        cardScale = s.third,
    )

/** Puts the kept page into the snapshot; the middle value is not used. */
internal suspend fun startKept(s: CapsuleController.Snapshot, version: Int, newKept: KeptPage?): CapsuleController.Snapshot = s.copy(keptPage = newKept)
