/*
 * What keeps the pairing notification (where the user types the pairing code) from showing:
 * notifications are off for the app, the pairing channel is off, or the channel is lowered so the
 * notification never pops up.
 */
package com.pelberio.mika.core.shell

enum class PairingNotifyIssue {
    APP_OFF,
    CHANNEL_OFF,
    LOWERED,
    ;

    companion object {
        /** Notifications as a whole are off for the app. */
        val NotificationsOff = APP_OFF
    }
}
