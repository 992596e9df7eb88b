/*
 * The foreground service that keeps computer access alive. Each start runs McpRuntime.sync on a
 * worker thread; when no surface is up any more the service stops itself. The USB helper script
 * starts it with USB_ON or USB_OFF, which flip the USB switch before the sync. Destroying the
 * service stops the listener and the relay.
 */
package com.pelberio.mika.mcp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import java.util.concurrent.Executors

class McpService : Service() {
    private val worker = Executors.newSingleThreadExecutor()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Foreground first: the service was started with startForegroundService.
        startInForeground()
        val mcp = (application as MikaApp).mcp
        worker.execute {
            when (intent?.action) {
                ACTION_USB_ON -> mcp.setUsbEnabled(true)
                ACTION_USB_OFF -> mcp.setUsbEnabled(false)
            }
            if (!mcp.sync()) stopSelf(startId)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        worker.shutdown()
        (application as MikaApp).mcp.stopServer()
        super.onDestroy()
    }

    private fun startInForeground() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.mcp_title), NotificationManager.IMPORTANCE_MIN),
        )
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.mcp_title))
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(ID, n)
        }
    }

    companion object {
        const val ACTION_USB_ON = "com.pelberio.mika.mcp.USB_ON"
        const val ACTION_USB_OFF = "com.pelberio.mika.mcp.USB_OFF"
        private const val CHANNEL = "mika_mcp"
        private const val ID = 4201
    }
}
