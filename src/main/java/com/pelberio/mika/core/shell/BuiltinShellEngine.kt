/*
 * The built-in shell's state machine over a BuiltinShellPlatform. It follows the helper flow (a
 * helper present means Running), and when none is there it plans how to start one: through su
 * when the root start is on, otherwise over the saved wireless pairing, after checking Wi-Fi and
 * the wireless debugging switch (which wirelessAutoOn may turn on). Pairing finds the pairing
 * port (given, discovered or looked up), pairs, records the pairing and then starts the helper.
 * Every attempt runs under one lock on the io dispatcher and ends in a status; exceptions are
 * mapped to BuiltinShellFailure values.
 */
package com.pelberio.mika.core.shell

import java.io.IOException
import java.net.ConnectException
import java.security.GeneralSecurityException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class BuiltinShellEngine(
    private val platform: BuiltinShellPlatform,
    private val helper: StateFlow<Any?>,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val wirelessAutoOn: WirelessDebuggingAutoOn? = null,
) : BuiltinShellControl {
    private val _status = MutableStateFlow(initialStatus())
    override val status: StateFlow<BuiltinShellStatus> = _status.asStateFlow()

    private val _discovery = MutableStateFlow(PairingDiscovery.Idle)
    override val pairingDiscovery: StateFlow<PairingDiscovery> = _discovery.asStateFlow()

    override val rootStart: Boolean get() = platform.rootStart() == RootStart.On

    private val lock = Mutex()
    private var discovery: Job? = null

    /** The pairing port discovery last found, used when a pairing gives no port. */
    @Volatile
    private var discoveredPort: Int? = null

    /** Whether the helper was up at the last helper change. */
    @Volatile
    private var hadHelper = false

    private var started = false

    private fun initialStatus(): BuiltinShellStatus = when {
        helper.value != null -> BuiltinShellStatus.Running
        platform.paired() || platform.rootStart() == RootStart.On -> BuiltinShellStatus.Connecting
        platform.usbStarted() -> BuiltinShellStatus.Failed(BuiltinShellFailure.UsbHelperStopped)
        else -> BuiltinShellStatus.NotPaired
    }

    /** Follows the helper and makes the first start attempt. */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        scope.launch {
            helper.collect { h ->
                if (h != null) {
                    hadHelper = true
                    _status.value = BuiltinShellStatus.Running
                } else if (hadHelper) {
                    hadHelper = false
                    launchAttempt()
                }
            }
        }
        launchAttempt()
    }

    /** A caller needs the shell now: start one when none runs. */
    fun need() {
        if (helper.value == null) launchAttempt()
    }

    /** Wi-Fi or the wireless debugging switch changed. */
    fun refreshConnection() {
        if (helper.value == null && _status.value != BuiltinShellStatus.NotPaired) launchAttempt()
    }

    /** The root start setting changed. */
    fun rootChanged() {
        if (helper.value == null) launchAttempt()
        else _status.value = BuiltinShellStatus.Running
    }

    override fun startDiscovery() {
        if (_discovery.value == PairingDiscovery.Searching) return
        _discovery.value = PairingDiscovery.Searching
        val job = scope.launch(io, start = CoroutineStart.LAZY) {
            try {
                while (_discovery.value == PairingDiscovery.Searching) {
                    platform.findPairingPort(DISCOVERY_ROUND_MS)?.let { discoveredPort = it }
                }
            } finally {
                if (discovery === coroutineContext[Job]) _discovery.value = PairingDiscovery.Idle
            }
        }
        discovery = job
        job.start()
    }

    override fun stopDiscovery() {
        discovery?.cancel()
        discovery = null
        _discovery.value = PairingDiscovery.Idle
    }

    override suspend fun startPairing(code: String, port: Int?) {
        lock.withLock {
            _status.value = BuiltinShellStatus.Connecting
            val failure = withContext(io) { pair(code, port) }
            if (failure != null) {
                _status.value = BuiltinShellStatus.Failed(failure)
                return
            }
            stopDiscovery()
            _status.value = withContext(io) { startHelper() }
        }
    }

    override suspend fun retry() {
        lock.withLock { attempt() }
    }

    override suspend fun unpair() {
        lock.withLock {
            withContext(io) {
                platform.stopHelper()
                platform.forget()
                platform.setPaired(false)
                platform.setUsbStarted(false)
            }
            discoveredPort = null
            _status.value = BuiltinShellStatus.NotPaired
        }
    }

    private fun launchAttempt() {
        scope.launch { if (lock.tryLock()) try { attempt() } finally { lock.unlock() } }
    }

    /** One start attempt; the caller holds the lock. */
    private suspend fun attempt() {
        if (helper.value != null) {
            _status.value = BuiltinShellStatus.Running
            return
        }
        _status.value = BuiltinShellStatus.Connecting
        _status.value = withContext(io) { startHelper() }
    }

    private suspend fun startHelper(): BuiltinShellStatus {
        if (platform.rootStart() == RootStart.On) return startAsRoot()
        if (!platform.paired()) {
            return if (platform.usbStarted()) {
                BuiltinShellStatus.Failed(BuiltinShellFailure.UsbHelperStopped)
            } else {
                BuiltinShellStatus.NotPaired
            }
        }
        if (!platform.wifiConnected()) return BuiltinShellStatus.Failed(BuiltinShellFailure.NoWifi)
        if (platform.wirelessDebugging() == false && wirelessAutoOn?.tryTurnOn() != true) {
            return BuiltinShellStatus.Failed(BuiltinShellFailure.WifiNotAllowed)
        }
        return try {
            platform.launchHelper()
            if (helper.value != null) BuiltinShellStatus.Running
            else BuiltinShellStatus.Failed(BuiltinShellFailure.HelperStartFailed)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            BuiltinShellStatus.Failed(launchFailure(e))
        }
    }

    private suspend fun startAsRoot(): BuiltinShellStatus {
        val answer = platform.launchHelperAsRoot()
            ?: return BuiltinShellStatus.Failed(BuiltinShellFailure.RootUnavailable)
        platform.setRootAnswer(answer)
        return when (answer) {
            SuAnswer.Granted ->
                if (helper.value != null) BuiltinShellStatus.Running
                else BuiltinShellStatus.Failed(BuiltinShellFailure.HelperStartFailed)
            SuAnswer.Denied -> BuiltinShellStatus.Failed(BuiltinShellFailure.RootDenied)
            SuAnswer.NoAnswer -> BuiltinShellStatus.Failed(BuiltinShellFailure.RootNoAnswer)
            SuAnswer.WrongUid -> BuiltinShellStatus.Failed(BuiltinShellFailure.RootNoShellUid)
        }
    }

    /** Pairs; null on success, else why it failed. */
    private suspend fun pair(code: String, port: Int?): BuiltinShellFailure? {
        if (!platform.wifiConnected()) return BuiltinShellFailure.NoWifi
        val target = port ?: discoveredPort ?: platform.findPairingPort(PAIRING_LOOKUP_MS)
            ?: return BuiltinShellFailure.PairingWindowClosed
        return try {
            platform.pair(target, code)
            platform.setPaired(true)
            null
        } catch (e: ConnectException) {
            discoveredPort = null
            BuiltinShellFailure.PairingWindowClosed
        } catch (e: Exception) {
            BuiltinShellFailure.WrongCode
        }
    }

    private fun launchFailure(e: Exception): BuiltinShellFailure = when (e) {
        is SSLException -> BuiltinShellFailure.AuthorizationRevoked
        is GeneralSecurityException -> BuiltinShellFailure.KeyUnreadable
        is IOException -> BuiltinShellFailure.ConnectFailed
        else -> BuiltinShellFailure.Unknown
    }

    private companion object {
        /** One mDNS round while discovery runs. */
        const val DISCOVERY_ROUND_MS = 5_000L

        /** How long a pairing without a known port looks for the pairing service. */
        const val PAIRING_LOOKUP_MS = 8_000L
    }
}
