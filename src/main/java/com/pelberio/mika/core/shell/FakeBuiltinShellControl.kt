/*
 * Test double for BuiltinShellControl that records each action by name and moves the status flow
 * to preset outcomes without touching a device. Tests set pairingResult or retryResult beforehand,
 * call an action, then check status and calls.
 */
package com.pelberio.mika.core.shell

import kotlinx.coroutines.flow.MutableStateFlow

class FakeBuiltinShellControl(
    initial: BuiltinShellStatus = BuiltinShellStatus.NotPaired,
    var pairingResult: BuiltinShellStatus = BuiltinShellStatus.Running,
    var retryResult: BuiltinShellStatus = BuiltinShellStatus.Running,
) : BuiltinShellControl {
    override val status = MutableStateFlow(initial)

    override val pairingDiscovery = MutableStateFlow<PairingDiscovery>(PairingDiscovery.Idle)

    // What each action asked for, in order.
    val calls = mutableListOf<String>()

    override fun startDiscovery() {
        calls += "discover"
        // Only Idle becomes Searching, so a discovery already under way keeps its state.
        if (pairingDiscovery.value == PairingDiscovery.Idle) {
            pairingDiscovery.value = PairingDiscovery.Searching
        }
    }

    override fun stopDiscovery() {
        calls += "stopDiscovery"
        pairingDiscovery.value = PairingDiscovery.Idle
    }

    override suspend fun startPairing(code: String, port: Int?) {
        // The port is appended only when given: code 123456 with port 37000 records "pair 123456
        // 37000", and without a port it records "pair 123456".
        calls += "pair $code${port?.let { " $it" }.orEmpty()}"
        status.value = BuiltinShellStatus.Connecting
        status.value = pairingResult
    }

    override suspend fun retry() {
        calls += "retry"
        status.value = BuiltinShellStatus.Connecting
        status.value = retryResult
    }

    override suspend fun unpair() {
        calls += "unpair"
        status.value = BuiltinShellStatus.NotPaired
    }
}
