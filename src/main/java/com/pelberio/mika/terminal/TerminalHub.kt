/*
 * Keeps shell sessions for conversations, at most one per conversation id and at most a fixed
 * number running. It publishes them as an immutable map in a StateFlow, so observers see every
 * open and close. open looks up the map twice, once before the mutex and once inside it. It reuses
 * a running session and closes a stale one, then waits for the sandbox, checks network isolation
 * and starts a shell. close removes the entry atomically before closing it, and a background
 * collector calls it for every deleted conversation.
 */
package com.pelberio.mika.terminal

import android.content.Context
import com.pelberio.mika.cap.sandbox.AndroidSandbox
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.workspace.SandboxError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owner of terminal sessions. One session per conversation, keyed by the
 * conversation id. Sessions run on the hub's own scope, so nothing here is
 * scoped to a consumer's lifecycle.
 */
class TerminalHub(context: Context, private val conversations: ConversationStore) {
  private val app = context.applicationContext
  private val state = SandboxState.get(app)
  private val sandbox = AndroidSandbox(app, state)
  /**
   * SupervisorJob stops one failing child from cancelling the deletion collector or the other
   * sessions that run on this scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  private val mutex = Mutex()
  private val _sessions = MutableStateFlow<Map<String, TerminalSession>>(emptyMap())
  val sessions: StateFlow<Map<String, TerminalSession>> = _sessions.asStateFlow()

  init {
    // A deleted conversation must not keep an open shell.
    scope.launch {
      conversations.deletions.collect { close(it) }
    }
  }

  fun session(conversationId: String): TerminalSession? = _sessions.value[conversationId]

  /**
   * Open (or return the already-open) session for the conversation, waiting
   * for the Linux environment to become ready first. The network flag of the
   * session is taken from the ready status at open.
   */
  suspend fun open(
    conversationId: String,
    title: String,
    cols: Int = 80,
    rows: Int = 24,
  ): TerminalSession {
    // Fast path without the lock, and a session that has left Running is closed so its slot frees
    // up.
    _sessions.value[conversationId]?.let { existing ->
      if (existing.phase.value == TerminalSession.Phase.Running) return existing
      close(conversationId)
    }
    return mutex.withLock {
      // Checked again under the lock, since another caller may have opened or closed this id
      // before the mutex was acquired.
      _sessions.value[conversationId]?.let { existing ->
        if (existing.phase.value == TerminalSession.Phase.Running) return existing
        close(conversationId)
      }
      // Prunes entries no longer Running so that only running sessions count toward the limit.
      _sessions.update { map -> map.filterValues { it.phase.value == TerminalSession.Phase.Running } }
      // With MAX_SESSIONS = 2 and two other conversations running, a third open throws
      // terminal_limit.
      if (_sessions.value.size >= MAX_SESSIONS) {
        throw SandboxError("terminal_limit", "Close another terminal first.", true)
      }
      // Waits up to 120 seconds, and any status other than Ready or Unsupported is reported as
      // sandbox_unavailable.
      val network = when (val status = sandbox.awaitReady(PREPARE_WAIT_MS)) {
        is SandboxStatus.Ready -> status.network
        is SandboxStatus.Unsupported -> throw SandboxError("sandbox_unsupported", status.reason, false)
        else -> throw SandboxError("sandbox_unavailable", "The Linux environment is not ready yet.", true)
      }
      // A network-off terminal is refused while the sandbox cannot cut off
      // the network on this device.
      if (!network && state.isolationIssue != null) {
        throw SandboxError(
          "sandbox_network_isolation_unavailable",
          "The sandbox cannot cut off the network on this device, so the terminal is refused while network access is off.",
          true,
        )
      }
      // The shell is opened only after every check has passed, so a refused open never starts one.
      val shell = sandbox.openShell(conversationId, cols, rows)
      val session = TerminalSession(conversationId, title, network, shell, scope)
      // Registered while still holding the lock, so a concurrent open for the same id finds it on
      // its recheck.
      _sessions.update { it + (conversationId to session) }
      session
    }
  }

  fun close(conversationId: String) {
    var removed: TerminalSession? = null
    // update may rerun its lambda, so removed holds the entry from the attempt that was committed.
    _sessions.update {
      removed = it[conversationId]
      it - conversationId
    }
    // Closed outside update so the session is closed once, not once per retry.
    removed?.close()
  }

  fun closeAll() {
    // Snapshot of ids, and sessions opened after this point are left open.
    val ids = _sessions.value.keys.toList()
    ids.forEach(::close)
  }

  companion object {
    /** Maximum number of running terminal sessions. */
    const val MAX_SESSIONS = 2
    private const val PREPARE_WAIT_MS = 120_000L
  }
}
