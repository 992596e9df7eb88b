/*
 * The notifications page's view of a SystemStatus: whether the app may notify at all, how each of
 * the three task channels stands, and one summary for the settings home row.
 */
package com.pelberio.mika.settings

import android.app.NotificationManager

data class NotificationOverview(
    val appAllowed: Boolean,
    val attention: Channel,
    val result: Channel,
    val progress: Channel,
) {
    /** A task channel: shown as heads-up, shown quietly, turned off, or not created yet. */
    enum class Channel { HeadsUp, Quiet, Off, Missing }

    enum class Summary { AllOn, AppBlocked, ChannelsLowered }

    val summary: Summary
        get() = when {
            !appAllowed -> Summary.AppBlocked
            attention != Channel.HeadsUp || result != Channel.HeadsUp -> Summary.ChannelsLowered
            else -> Summary.AllOn
        }
}

fun notificationOverview(status: SystemStatus): NotificationOverview = NotificationOverview(
    appAllowed = status.notificationsAllowed,
    attention = channel(status.attentionImportance),
    result = channel(status.resultImportance),
    progress = channel(status.progressImportance),
)

private fun channel(importance: Int?): NotificationOverview.Channel = when {
    importance == null -> NotificationOverview.Channel.Missing
    importance == NotificationManager.IMPORTANCE_NONE -> NotificationOverview.Channel.Off
    importance >= NotificationManager.IMPORTANCE_HIGH -> NotificationOverview.Channel.HeadsUp
    else -> NotificationOverview.Channel.Quiet
}
