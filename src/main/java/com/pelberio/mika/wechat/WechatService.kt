/*
 * A foreground service that keeps the process alive while the WeChat channel polls, so owner
 * messages are picked up with the app in the background. It only shows the ongoing notification;
 * the polling itself runs in WechatRuntime, which starts and stops this service.
 */
package com.pelberio.mika.wechat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr

class WechatService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL, tr(R.string.wechat_title), NotificationManager.IMPORTANCE_MIN),
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(tr(R.string.wechat_title))
            .setContentText(tr(R.string.wechat_settings_sub))
            .setOngoing(true)
            .build()
        // Without foreground rights the channel still polls while the process lives.
        runCatching { startForeground(NOTIFICATION_ID, notification) }
        return START_STICKY
    }

    private companion object {
        const val CHANNEL = "mika_wechat"
        const val NOTIFICATION_ID = 0x5743
    }
}
