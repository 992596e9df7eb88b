/*
 * Stand-in for the phone's adbd with wireless debugging on (a device part): a pairing service
 * and a connect port on loopback, speaking what the app's core.adb stand-ins speak. Pairing
 * checks the code proof against the code this "phone" shows and then trusts the app; a connect
 * before that is closed at once. exec of the helper start command does what the device's shell
 * does with it: reads the launch nonce from stdin and starts the helper ([startHelper]), then
 * holds the stream until the app closes it. Other services are refused with CLSE.
 */
package stubs.adb

import com.pelberio.mika.core.adb.AdbPairing
import com.pelberio.mika.core.adb.AdbWire
import com.pelberio.mika.core.shell.HelperHandoff
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class AdbdStub(private val code: String, private val startHelper: (nonce: String) -> Unit) : AutoCloseable {
    private val pairing = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    private val connect = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    @Volatile private var paired = false

    val pairingPort: Int get() = pairing.localPort
    val connectPort: Int get() = connect.localPort

    init {
        serve(pairing, ::pair)
        serve(connect, ::session)
    }

    private fun serve(server: ServerSocket, handle: (Socket) -> Unit) = thread(isDaemon = true) {
        while (!server.isClosed) {
            val s = runCatching { server.accept() }.getOrNull() ?: break
            thread(isDaemon = true) { s.use { runCatching { handle(it) } } }
        }
    }

    private fun pair(s: Socket) {
        val input = DataInputStream(s.getInputStream())
        val id = ByteArray(input.readInt()).also(input::readFully)
        val proof = ByteArray(32).also(input::readFully)
        if (proof.contentEquals(AdbPairing.proof(code, id))) {
            paired = true
            s.getOutputStream().write(1)
        }
    }

    private fun session(s: Socket) {
        val wire = AdbWire(s)
        if (wire.read().command != AdbWire.CNXN || !paired) return
        wire.send(AdbWire.CNXN, 0x01000001, 256 * 1024, "device::\u0000".toByteArray())
        while (true) {
            val open = wire.read()
            if (open.command != AdbWire.OPEN) continue
            val service = String(open.data).trimEnd('\u0000')
            if (!service.startsWith("exec:") || HelperHandoff.HELPER_CLASS !in service) {
                wire.send(AdbWire.CLSE, 0, open.arg0)
                continue
            }
            wire.send(AdbWire.OKAY, STREAM, open.arg0)
            val stdin = wire.read()
            wire.send(AdbWire.OKAY, STREAM, open.arg0)
            startHelper(String(stdin.data).substringBefore('\n'))
        }
    }

    override fun close() {
        pairing.close()
        connect.close()
    }

    private companion object {
        const val STREAM = 7
    }
}
