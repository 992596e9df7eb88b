/*
 * Brings Mika's accessibility service back through the shell when Android stopped it: it writes
 * the service into enabled_accessibility_services (keeping the others) and switches accessibility
 * on. phase tells waiters whether a repair is under way, so awaitService can wait for it to end
 * instead of giving up at its timeout.
 */
package com.pelberio.mika.core.shell

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class AccessibilityRepair(
    /** The flattened component name of the service, as the secure setting lists it. */
    private val component: String,
    private val runner: ShellCommandRunner,
) {
    enum class Phase { Idle, Repairing, Repaired, Failed }

    private val _phase = MutableStateFlow(Phase.Idle)
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    private val lock = Mutex()

    /** Re-enables the service; true when the settings were written. */
    suspend fun repair(): Boolean = lock.withLock {
        _phase.value = Phase.Repairing
        val ok = runCatching {
            val current = runner.exec("settings get secure enabled_accessibility_services").trim()
            val list = enabledWith(current, component)
            runner.exec("settings put secure enabled_accessibility_services ${quote(list)}")
            runner.exec("settings put secure accessibility_enabled 1")
        }.isSuccess
        _phase.value = if (ok) Phase.Repaired else Phase.Failed
        ok
    }

    companion object {
        /** The colon-joined service list with [component] added once; "null" counts as empty. */
        fun enabledWith(current: String?, component: String): String {
            val items = current.orEmpty().takeUnless { it == "null" }.orEmpty()
                .split(':').map { it.trim() }.filter { it.isNotEmpty() }
            return (items.filterNot { it.equals(component, ignoreCase = true) } + component).joinToString(":")
        }

        /**
         * The running service, waiting up to [timeoutMs] for it; while a repair is under way the
         * wait lasts until the repair ends. Null when it never came.
         */
        suspend fun <T : Any> awaitService(
            instance: StateFlow<T?>,
            phase: StateFlow<Phase>,
            timeoutMs: Long,
        ): T? {
            instance.value?.let { return it }
            withTimeoutOrNull(timeoutMs) { instance.filterNotNull().first() }?.let { return it }
            if (phase.value != Phase.Repairing) return null
            phase.first { it != Phase.Repairing }
            return instance.value ?: withTimeoutOrNull(timeoutMs) { instance.filterNotNull().first() }
        }

        private fun quote(s: String) = "'" + s.replace("'", "'\\''") + "'"
    }
}
