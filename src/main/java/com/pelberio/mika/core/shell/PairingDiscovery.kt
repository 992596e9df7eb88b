/*
 * Whether the built-in shell is looking for the system pairing service. startDiscovery moves Idle
 * to Searching and stopDiscovery moves it back.
 */
package com.pelberio.mika.core.shell

enum class PairingDiscovery {
    Idle,
    Searching,
}
