/*
 * Keeps the restore wish the helper reads up to date: whenever the capsule mode, the busy state,
 * the recovery consent, the accessibility service or the quit flag changes, it recomputes
 * RestoreWish.of and stores it in the hub.
 */
package com.pelberio.mika.cap.phone.setup

import com.pelberio.mika.cap.phone.shell.HelperHub
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.core.shell.RecoveryConsent
import com.pelberio.mika.core.shell.RestoreWish
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class RestoreWishSync(
    private val hub: HelperHub,
    private val capsuleMode: Flow<CapsuleMode>,
    private val busy: Flow<Boolean>,
    private val consent: Flow<RecoveryConsent>,
    private val accessibility: Flow<PhoneRecovery.AccessibilityHealth>,
    private val quit: Flow<Boolean>,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun start() {
        scope.launch {
            combine(capsuleMode, busy, consent, accessibility, quit) { mode, running, c, a, exited ->
                RestoreWish.of(
                    capsuleAlways = mode == CapsuleMode.Always,
                    taskRunning = running,
                    accessibilityWanted = c.wants(RecoveryCapability.Accessibility),
                    accessibilityOn = a.enabled,
                    userExited = exited,
                )
            }.distinctUntilChanged().collect { hub.restoreWish = it }
        }
    }
}
