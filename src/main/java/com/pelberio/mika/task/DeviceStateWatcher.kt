/*
 * Follows the device's screen and lock state through the system broadcasts (screen on and off,
 * user present) and, when displayId names one, whether that display is on. locked is what task
 * gates wait on; state carries the whole picture. refresh() reads everything again now, and
 * close() stops listening.
 */
package com.pelberio.mika.task

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.os.PowerManager
import android.view.Display
import java.io.Closeable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DeviceStateWatcher(
    context: Context,
    /** The display to watch besides the main screen, or -1 for none. */
    private val displayId: () -> Int = { -1 },
) : Closeable {
    data class State(
        val locked: Boolean,
        val screenOn: Boolean,
        /** Whether the watched display is on; null when none is watched. */
        val displayOn: Boolean?,
    )

    private val app = context.applicationContext
    private val keyguard = app.getSystemService(KeyguardManager::class.java)
    private val power = app.getSystemService(PowerManager::class.java)
    private val displays = app.getSystemService(DisplayManager::class.java)

    private val _state = MutableStateFlow(read())
    val state: StateFlow<State> = _state.asStateFlow()

    private val _locked = MutableStateFlow(_state.value.locked)
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refresh()
    }

    init {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        app.registerReceiver(receiver, filter)
    }

    /** Reads the state again now. */
    fun refresh() {
        val now = read()
        _state.value = now
        _locked.value = now.locked
    }

    override fun close() {
        runCatching { app.unregisterReceiver(receiver) }
    }

    private fun read(): State {
        val id = displayId()
        return State(
            locked = keyguard?.isKeyguardLocked == true,
            screenOn = power?.isInteractive == true,
            displayOn = if (id < 0) null else displays?.getDisplay(id)?.state == Display.STATE_ON,
        )
    }
}
