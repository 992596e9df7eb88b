/*
 * One open terminal: a sandbox shell for a conversation. A reader on the hub's scope publishes the
 * shell's output in chunks (recent chunks are replayed to a view that attaches later), and the
 * phase moves from Running to Exited (with the exit code), Revoked (a sandbox reset took the
 * shell) or Closed (the user or the hub closed it).
 */
package com.pelberio.mika.terminal

import com.pelberio.mika.core.cap.sandbox.SandboxShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class TerminalSession(
    val conversationId: String,
    val title: String,
    val network: Boolean,
    private val shell: SandboxShell,
    scope: CoroutineScope,
) {
    enum class Phase { Running, Exited, Revoked, Closed }

    private val _phase = MutableStateFlow(Phase.Running)
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    private val _exitCode = MutableStateFlow<Int?>(null)
    val exitCode: StateFlow<Int?> = _exitCode.asStateFlow()

    private val _output = MutableSharedFlow<ByteArray>(replay = REPLAY_CHUNKS, extraBufferCapacity = 64)
    /** The shell's output as it arrives. */
    val output: SharedFlow<ByteArray> = _output.asSharedFlow()

    init {
        scope.launch {
            val buffer = ByteArray(8 * 1024)
            runCatching {
                shell.output.use { input ->
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        _output.emit(buffer.copyOf(n))
                    }
                }
            }
        }
        scope.launch {
            val code = shell.await()
            _exitCode.value = code
            _phase.compareAndSet(Phase.Running, if (shell.revoked.value) Phase.Revoked else Phase.Exited)
        }
    }

    /** Sends keyboard input to the shell. */
    fun writeBytes(bytes: ByteArray) {
        shell.write(bytes)
    }

    fun resize(cols: Int, rows: Int) {
        shell.resize(cols, rows)
    }

    fun close() {
        _phase.compareAndSet(Phase.Running, Phase.Closed)
        shell.close()
    }

    private companion object {
        const val REPLAY_CHUNKS = 256
    }
}
