/*
 * The decisions behind computer access: which listener the network and USB switches ask for.
 */
package com.pelberio.mika.mcp

/** How computer access listens, worked out from the user's switches. */
object McpModes {
    enum class Listen {
        /** No listener. */
        Off,
        /** Loopback only, reached over USB through adb port forwarding. */
        Loopback,
        /** Every interface; peers are admitted only from private networks. */
        PrivateNetworks,
    }

    /** The network switch wins, since its listener also answers on loopback. */
    fun listen(networkEnabled: Boolean, usbEnabled: Boolean): Listen = when {
        networkEnabled -> Listen.PrivateNetworks
        usbEnabled -> Listen.Loopback
        else -> Listen.Off
    }
}
