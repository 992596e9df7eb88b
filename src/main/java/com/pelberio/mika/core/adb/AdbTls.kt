/*
 * STAND-IN for the device part: the TLS identity adbd authenticates this app by. The real one
 * holds a key pair and certificate for the ADB TLS handshake; here it only names the identity,
 * since this build's adb connection leaves the TLS layer out (see AdbConnection).
 */
package com.pelberio.mika.core.adb

data class AdbTls(
    /** Which stored identity this is (the connect or the pairing identity). */
    val identity: String,
)
