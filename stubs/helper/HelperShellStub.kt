/*
 * Stand-in for the privileged shell helper (HelperMain, the device process running as the shell
 * user behind IMikaShell). It attaches to the app's HelperHub with the launch nonce as a started
 * helper does. exec runs each command in a child /bin/sh of a parent shell that stands for the
 * helper process, so "kill $PPID" ends it and reads as the helper's death; the device's `appops`
 * tool is answered against the hosted Android's AppOpsManager. Call audio is two FIFOs: the
 * downlink carries the caller's 16 kHz PCM16 at a phone line's real-time pace (what [say] queued,
 * silence between), the uplink is drained as the call plays the app's 24 kHz audio, kept in
 * [played]. The task and display members are not called on the call path and throw.
 */
package stubs.helper

import android.app.AppOpsManager
import android.content.Context
import android.os.Binder
import android.os.Bundle
import android.os.DeadObjectException
import android.os.IBinder
import android.os.ParcelFileDescriptor
import com.pelberio.mika.cap.phone.shell.HelperHub
import com.pelberio.mika.shell.IMikaShell
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.Shadows.shadowOf

class HelperShellStub(private val context: Context) : IMikaShell, AutoCloseable {
    @Volatile private var dead = false
    private val binder = object : Binder() {
        override fun isBinderAlive() = !dead
    }
    private val speech = LinkedBlockingQueue<ByteArray>()
    private val playedBytes = ByteArrayOutputStream()
    @Volatile private var line: Line? = null

    /** Everything the app played into the call so far. */
    val played: ByteArray get() = synchronized(playedBytes) { playedBytes.toByteArray() }

    /** Starts as a launched helper does: brings the hub's one-time launch nonce back with its shell. */
    fun attachTo(hub: HelperHub): Boolean = hub.attach(this, hub.issueLaunchNonce())

    /** The caller speaks [pcm] (16 kHz PCM16) into the call. */
    fun say(pcm: ByteArray) = (pcm.indices step FRAME).forEach { speech.add(pcm.copyOfRange(it, minOf(it + FRAME, pcm.size)).copyOf(FRAME)) }

    override fun asBinder(): IBinder = binder

    override fun exec(command: String): String {
        if (dead) throw DeadObjectException()
        appops(command)?.let { return it }
        val p = ProcessBuilder("/bin/sh", "-c", "/bin/sh -c \"\$1\"; exit \$?", "helper", command)
            .redirectErrorStream(true).start()
        val out = p.inputStream.readBytes()
        if (!p.waitFor(30, TimeUnit.SECONDS)) p.destroyForcibly()
        if (p.exitValue() == 143) {
            dead = true
            throw DeadObjectException()
        }
        return String(out)
    }

    /** `appops get|set PACKAGE OP [MODE]` as the device tool does it, on this Android's app ops. */
    private fun appops(command: String): String? {
        val (verb, pkg, op, mode) = Regex("appops (get|set) (\\S+) (\\S+) ?(\\S*)").matchEntire(command.trim())?.destructured ?: return null
        val ops = context.getSystemService(AppOpsManager::class.java)!!
        val uid = context.packageManager.getApplicationInfo(pkg, 0).uid
        val name = "android:" + op.lowercase()
        if (verb == "set") shadowOf(ops).setMode(name, uid, pkg, MODES.indexOf(mode).also { require(it >= 0) { "bad mode $mode" } })
        return if (verb == "set") "" else "$op: ${MODES[ops.unsafeCheckOpRawNoThrow(name, uid, pkg)]}\n"
    }

    override fun probeCallAudio(mode: Int): Bundle = Bundle().apply {
        putBoolean("ready", mode in 1..2)
        if (mode !in 1..2) putString("reason", "Unknown call audio mode $mode.")
    }

    override fun openCallAudio(mode: Int, owner: IBinder): Bundle = synchronized(this) {
        line?.stop()
        val l = Line(owner).also { line = it }
        Bundle().apply {
            putBoolean("ready", true)
            putParcelable("downlink", l.appDown)
            putParcelable("uplink", l.appUp)
            putInt("captureRate", 16000)
            putInt("playRate", 24000)
        }
    }

    override fun flushCallAudio(owner: IBinder): Boolean = line?.owner === owner

    override fun callAudioStats(owner: IBinder): Bundle? {
        val l = line?.takeIf { it.owner === owner } ?: return null
        return Bundle().apply {
            putBoolean("active", l.active)
            putLong("downBytes", l.down.get())
            putLong("upBytes", l.up.get())
            putBoolean("microphoneRestored", !l.active)
        }
    }

    override fun stopCallAudio(owner: IBinder) {
        line?.takeIf { it.owner === owner }?.stop()
    }

    override fun close() {
        line?.stop()
        dead = true
    }

    /** One open call-audio channel: the caller's side feeds the downlink and listens to the uplink. */
    private inner class Line(val owner: IBinder) {
        private val dir = Files.createTempDirectory("mika-call-audio").toFile().apply { deleteOnExit() }
        private val downFifo = File(dir, "down")
        private val upFifo = File(dir, "up")
        init {
            check(ProcessBuilder("mkfifo", downFifo.path, upFifo.path).start().waitFor() == 0)
        }
        private val feeder = RandomAccessFile(downFifo, "rw")
        val appDown: ParcelFileDescriptor = ParcelFileDescriptor.open(downFifo, ParcelFileDescriptor.MODE_READ_ONLY)
        val appUp: ParcelFileDescriptor = ParcelFileDescriptor.open(upFifo, ParcelFileDescriptor.MODE_WRITE_ONLY)
        private val listener = FileInputStream(upFifo)
        @Volatile var active = true
        val down = AtomicLong()
        val up = AtomicLong()

        init {
            daemon {
                var next = System.nanoTime()
                while (active) {
                    runCatching { feeder.write(speech.poll() ?: ByteArray(FRAME)) }.onFailure { return@daemon }
                    down.addAndGet(FRAME.toLong())
                    next += 20_000_000L
                    Thread.sleep(((next - System.nanoTime()) / 1_000_000L).coerceAtLeast(0))
                }
            }
            daemon {
                val buf = ByteArray(4096)
                while (true) {
                    val n = runCatching { listener.read(buf) }.getOrDefault(-1)
                    if (n < 0) break
                    synchronized(playedBytes) { playedBytes.write(buf, 0, n) }
                    up.addAndGet(n.toLong())
                }
            }
        }

        fun stop() {
            active = false
            runCatching { feeder.close() }
            dir.listFiles()?.forEach { it.delete() }
        }
    }

    override fun displayOfPackage(pkg: String): Int = unsupported()
    override fun displayOfPackageInUser(pkg: String, user: Int): Int = unsupported()
    override fun visibleOnMainScreen(pkg: String, user: Int): Boolean = unsupported()
    override fun isSystemPackage(pkg: String): Boolean = unsupported()
    override fun topTaskId(displayId: Int): Int = unsupported()
    override fun packageOfTask(taskId: Int): String? = unsupported()
    override fun displayOfTask(taskId: Int): Int = unsupported()
    override fun moveTask(taskId: Int, displayId: Int): Boolean = unsupported()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not a call-path member of the helper stand-in")

    private companion object {
        /** 20 ms of 16 kHz PCM16, the line's frame. */
        const val FRAME = 640
        /** AppOpsManager modes in order: MODE_ALLOWED (0) … MODE_FOREGROUND (4). */
        val MODES = listOf("allow", "ignore", "deny", "default", "foreground")

        fun daemon(body: () -> Unit) = Thread(body, "helper-stub-audio").apply { isDaemon = true }.start()
    }
}
