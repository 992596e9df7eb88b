/*
 * The app's adb identities: one for connecting to adbd, one for pairing. Each is named by a file
 * under filesDir/adb that marks it as created; forget deletes them so the next pairing starts
 * fresh. The TLS material itself belongs to the device part (see AdbTls, a stand-in).
 */
package com.pelberio.mika.cap.phone.shell.adb

import android.content.Context
import com.pelberio.mika.core.adb.AdbTls
import java.io.File

object AndroidAdb {
    private const val DIR = "adb"
    private const val CONNECT = "connect"
    private const val PAIRING = "pairing"

    /** The identity used to connect. */
    fun identity(context: Context): String = ensure(context, CONNECT)

    /** The identity used to pair. */
    fun pairingIdentity(context: Context): String = ensure(context, PAIRING)

    fun tls(identity: String): AdbTls = AdbTls(identity)

    /** Drops both identities. */
    fun forget(context: Context) {
        File(context.filesDir, DIR).deleteRecursively()
    }

    private fun ensure(context: Context, name: String): String {
        val dir = File(context.filesDir, DIR).apply { mkdirs() }
        val f = File(dir, name)
        if (!f.exists()) f.writeText("mika-$name-${System.currentTimeMillis()}")
        return f.readText()
    }
}
