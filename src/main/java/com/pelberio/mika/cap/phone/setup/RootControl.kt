/*
 * The user's root settings and what su answered for them, kept in SharedPreferences: whether su
 * is present, whether the helper should be started through su (and su's answer), and whether
 * the agent may run root commands (granted only after su answered a probe as uid 0).
 * Turning the root start on or off calls onChanged so the shell engine re-plans.
 */
package com.pelberio.mika.cap.phone.setup

import android.content.Context
import com.pelberio.mika.core.shell.RootGrant
import com.pelberio.mika.core.shell.RootStart
import com.pelberio.mika.core.shell.SuAnswer
import com.pelberio.mika.core.shell.SuProbe
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch

class RootControl(
    context: Context,
    private val scope: CoroutineScope,
    private val onChanged: () -> Unit,
) {
    data class State(
        val suPresent: Boolean = false,
        val start: Boolean = false,
        val startGrant: RootGrant = RootGrant.Unknown,
        val commands: Boolean = false,
        val commandsGrant: RootGrant = RootGrant.Unknown,
    )

    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _state = MutableStateFlow(
        State(
            start = prefs.getBoolean(KEY_START, false),
            startGrant = grant(KEY_START_GRANT),
            commands = prefs.getBoolean(KEY_COMMANDS, false),
            commandsGrant = grant(KEY_COMMANDS_GRANT),
        ),
    )
    val state: StateFlow<State> = _state.asStateFlow()

    /** Looks for su again. */
    fun refresh() {
        scope.launch(Dispatchers.IO) {
            val present = RootShell.su() != null
            _state.update { it.copy(suPresent = present) }
        }
    }

    /** How the helper should be started: through su once the user asked for it. */
    fun rootStart(): RootStart = if (_state.value.start) RootStart.On else RootStart.Off

    /** The user asks for the helper to start through su; the engine then asks su. */
    fun requestStart() {
        save { it.copy(start = true, startGrant = RootGrant.Pending) }
        onChanged()
    }

    /** Records su's answer to a root start. */
    fun setStartAnswer(answer: SuAnswer) {
        save { it.copy(startGrant = RootGrant.of(answer)) }
    }

    /** su was not found when it was needed. */
    fun suGone() {
        _state.update { it.copy(suPresent = false) }
    }

    /** Turns the root start off (when the shell setup is forgotten). */
    fun turnOffStart() {
        save { it.copy(start = false, startGrant = RootGrant.Unknown) }
        onChanged()
    }

    /** Turns root commands off at once, or on once su grants a probe as root. */
    fun setCommands(on: Boolean) {
        if (!on) {
            save { it.copy(commands = false, commandsGrant = RootGrant.Unknown) }
            return
        }
        save { it.copy(commandsGrant = RootGrant.Pending) }
        scope.launch(Dispatchers.IO) {
            val grant = probeRoot()
            save { it.copy(commands = grant == RootGrant.Granted, commandsGrant = grant) }
        }
    }

    fun commandsAllowed(): Boolean = _state.value.let { it.commands && it.commandsGrant == RootGrant.Granted }

    /** Asks su to run `id -u` as root and reads its answer. */
    private fun probeRoot(): RootGrant {
        val su = RootShell.su() ?: run { suGone(); return RootGrant.Denied }
        val proc = runCatching { RootShell.start(SuProbe.rootArgs(su, "id -u")) }.getOrNull()
            ?: return RootGrant.Denied
        return try {
            if (RootShell.readUid(proc, ASK_MS) == 0) RootGrant.Granted else RootGrant.Denied
        } catch (e: TimeoutException) {
            RootGrant.NoAnswer
        } catch (e: Exception) {
            RootGrant.Denied
        } finally {
            runCatching { proc.outputStream.close() }
            if (!proc.waitFor(2, TimeUnit.SECONDS)) proc.destroy()
        }
    }

    private fun grant(key: String): RootGrant =
        prefs.getString(key, null)?.let { runCatching { RootGrant.valueOf(it) }.getOrNull() }
            // A question left open by a killed process is no longer pending.
            ?.takeIf { it != RootGrant.Pending } ?: RootGrant.Unknown

    private fun save(change: (State) -> State) {
        val s = _state.updateAndGet(change)
        prefs.edit()
            .putBoolean(KEY_START, s.start)
            .putString(KEY_START_GRANT, s.startGrant.name)
            .putBoolean(KEY_COMMANDS, s.commands)
            .putString(KEY_COMMANDS_GRANT, s.commandsGrant.name)
            .apply()
    }

    private companion object {
        const val PREFS = "root_control"
        const val KEY_START = "start"
        const val KEY_START_GRANT = "startGrant"
        const val KEY_COMMANDS = "commands"
        const val KEY_COMMANDS_GRANT = "commandsGrant"
        const val ASK_MS = 45_000L
    }
}
